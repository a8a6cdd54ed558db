/*
 * Covers the login form shown at start-up. An empty password gives a warning toast, and a wrong
 * password is sent and brings the form back with an error toast. Close ends both activities and
 * leaves no notification. A second launch with the right password logs in and loads three parks.
 * The helpers fill in and submit the form, wait for it to reopen, and read the text of the latest
 * toast.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxi064.ui.AuthorizationAct;
import ru.zenrenix.taxi064.ui.MainAct;

/** A3: authorization before the start: empty field warns, a wrong password brings the form back, Close exits, OK connects. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationJobTest {

	@Test
	public void authorizeBeforeStart() throws Exception {
		try (DriverApp run = new DriverApp()) {
			// With this preference, MainAct opens AuthorizationAct before anything connects.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("authBeforeStart", true).commit();
			MainAct main = run.launch();
			AuthorizationAct auth = run.next(AuthorizationAct.class);
			// The login field is pre-filled from the preference that DriverApp wrote.
			assertEquals(DriverApp.LOGIN, ((EditText) auth.findViewById(R.id.editId)).getText().toString());
			auth.findViewById(R.id.btnOk).performClick();
			// The password field is still empty at this point, so only the warning toast is
			// expected.
			assertEquals(run.app.getString(R.string.warn_not_param), toast());

			login(auth, "1111");
			auth = awaitForm(run);
			assertEquals(run.app.getString(R.string.login_or_pass_incorrect), toast());
			auth.findViewById(R.id.btnClose).performClick();
			assertTrue(auth.isFinishing() && main.isFinishing());
			NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Nothing is left in the notification area after Close.
			assertEquals(0, shadowOf(nm).size());

			run.launch();		// the driver starts the app again
			login(run.next(AuthorizationAct.class), DriverApp.PASSWORD);
			assertTrue(run.server.awaitLogin(0, 10000));
			assertNotNull(run.next(ParkListAct.class));
			// The three parks come from the server's properties file.
			run.await("the parks", 10000, () -> Core.getSuccessAuth() && Core.getParkingList().size() == 3);
		}
	}

	private static void login(AuthorizationAct auth, String password) {
		((EditText) auth.findViewById(R.id.editPassword)).setText(password);
		auth.findViewById(R.id.btnOk).performClick();
	}

	private static AuthorizationAct awaitForm(DriverApp run) throws InterruptedException {
		AuthorizationAct[] next = new AuthorizationAct[1];
		// The lambda can only write through an array slot. next uses up any started intents of
		// other classes while it searches.
		run.await("the form again", 10000, () -> (next[0] = run.next(AuthorizationAct.class)) != null);
		return next[0];
	}

	private static String toast() {
		// Reads the TextView with id text from the latest toast's own view; with no toast shown,
		// getLatestToast gives nothing and this throws.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
