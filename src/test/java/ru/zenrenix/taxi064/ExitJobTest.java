/*
 * Checks the exit path from the park list's menu. The first confirmation is declined and must
 * leave the screen open. The second is accepted and must finish both the park list and the main
 * screen, clear every notification and close the server link without a fresh login.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.taxi064.ui.MainAct;

/** A6: Menu -> Выход -> Да closes the app: screens, the link to the server, the status icon. */
@RunWith(RobolectricTestRunner.class)
public class ExitJobTest {

	@Test
	public void exitFromMenu() throws Exception {
		try (DriverApp run = new DriverApp()) {
			MainAct main = run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			assertTrue(run.server.awaitLogin(0, 10000));

			ParkMenu.choose(parks, "Выход");
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The negative button declines the exit, so after pending work runs the park list must
			// still be alive.
			confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			run.idle();
			assertFalse(parks.isFinishing());

			ParkMenu.choose(parks, "Выход");
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run.idle();
			assertTrue(parks.isFinishing());
			assertTrue(main.isFinishing());
			NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(0, shadowOf(nm).size());
			run.await("the link closed", 5000, () -> !run.server.isLoggedIn());
			// The two-second wait gives any reconnect time to happen: the login count must stay at
			// 1, and the notifications must still be empty after pending work runs.
			Thread.sleep(2000);
			assertEquals(1, run.server.getLogins());
			run.idle();
			assertEquals(0, shadowOf(nm).size());
		}
	}
}
