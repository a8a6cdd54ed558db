/*
 * The park menu's "Звонок диспетчеру" item must start an ACTION_CALL intent for the dispatcher
 * number the server gave at login.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B5: the menu's "Звонок диспетчеру" dials the phone the server gave at login. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherCallJobTest {

	@Test
	public void callDispatcher() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("login", 10000, Core::getSuccessAuth);

			ParkMenu.choose(parks, "Звонок диспетчеру");
			Intent call = shadowOf(parks).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			// The number comes from the server's properties file.
			assertEquals("tel:+78452000000", call.getDataString());
		}
	}
}
