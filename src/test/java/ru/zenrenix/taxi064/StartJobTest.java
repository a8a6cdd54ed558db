/*
 * Launches the app and waits for login and three parks. It checks the status notification icon,
 * the parks list and the app's crash handler. It then drops the link and waits for the icon to go
 * to icon0 and back to icon1. The test's handler is set before launch, and a crash sent to the
 * current default handler must reach it.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A1: the launcher goes through the login to the park list; the status icon follows the link. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void launchLogsInAndShowsParks() throws Exception {
		try (DriverApp run = new DriverApp()) {
			List<Throwable> crashes = new ArrayList<>();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
			run.launch();
			NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the parks", 15000, () -> Core.getSuccessAuth() && Core.getParkingList().size() == 3);
			// While logged in, the notification under Core.NOTIFY_ID shows icon1.
			assertEquals(R.drawable.icon1, shadowOf(nm).getNotification(Core.NOTIFY_ID).icon);
			run.idle();
			assertEquals(View.VISIBLE, parks.findViewById(R.id.parksList).getVisibility());
			assertEquals("Вокзал", Core.getParkingList().get(0).name);
			// an uncaught exception is logged, then handed on to the platform's handler
			Throwable crash = new IllegalStateException("crash");
			// Calls the default handler that is current after launch; the same throwable must
			// reach the test's handler exactly once.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Collections.singletonList(crash), crashes);

			run.server.dropConnection();
			run.await("icon0", 5000, () -> shadowOf(nm).getNotification(Core.NOTIFY_ID).icon == R.drawable.icon0);
			run.await("icon1 again", 10000, () -> shadowOf(nm).getNotification(Core.NOTIFY_ID).icon == R.drawable.icon1);
		}
	}
}
