/*
 * Logs in, then makes the test server refuse logins with one reason after another and checks what
 * the driver sees: a MessageForm for "2" and a toast for each other reason. Logins are then
 * allowed again. The driver is blocked for 90 s and for 2 s, and ParkListAct must swap the parks
 * grid for a countdown and back.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A4: the server's refusals reach the driver: auth error form, ID in use, too many connections, old version, block countdown and its end. */
@RunWith(RobolectricTestRunner.class)
public class RefusalsJobTest {

	@Test
	public void refusalsAreShown() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("login", 10000, Core::getSuccessAuth);

			run.server.refuseLogins("2");
			// The lambda can't assign a local, so this one-element array carries the form's text
			// out of the polled check.
			String[] text = new String[1];
			run.await("the auth error form", 10000, () -> {
				// getNextStartedActivity removes each intent it returns, so started activities
				// other than MessageForm are consumed and skipped while polling.
				Intent i = shadowOf(run.app).getNextStartedActivity();
				if (i != null && MessageForm.class.getName().equals(i.getComponent().getClassName()))
					text[0] = i.getStringExtra("text");
				return text[0] != null;
			});
			assertEquals(run.app.getString(R.string.authorization_failed2) + run.app.getString(R.string.you_fired), text[0]);

			expectToast(run, "busy", R.string.your_id_already_used);
			expectToast(run, "full", R.string.connections_limiting);
			expectToast(run, "version", R.string.your_version_dont_support);

			run.server.refuseLogins(null);
			run.await("login again", 10000, Core::getSuccessAuth);
			run.server.block(90);
			run.await("the block", 5000, Core::getDriverBlock);
			// Lets the main looper apply the block to the views before they are read.
			run.idle();
			TextView block = parks.findViewById(R.id.blockText);
			assertEquals(View.VISIBLE, block.getVisibility());
			// 90 s shows as one and a half minutes, so a second or two later the countdown ends in
			// :29 or :28. (?s) lets .* cross the text's line breaks.
			assertTrue(block.getText().toString(), block.getText().toString().matches("(?s)До окончания.*блокировки.*:(29|28)$"));
			assertEquals(View.GONE, parks.findViewById(R.id.parksList).getVisibility());

			// a short block runs out: the grid is back
			run.server.block(2);
			run.await("the end of the block", 10000, () -> !Core.getDriverBlock());
			run.idle();
			assertEquals(View.VISIBLE, parks.findViewById(R.id.parksList).getVisibility());
			assertEquals(View.GONE, block.getVisibility());
		}
	}

	/**
	 * Refuses logins with the given reason and polls until the latest toast shows the expected
	 * string. The toast uses the app's own view, so its text is read from R.id.text.
	 */
	private static void expectToast(DriverApp run, String refusal, int text) throws InterruptedException {
		run.server.refuseLogins(refusal);
		String want = run.app.getString(text);
		run.await(refusal, 10000, () -> ShadowToast.getLatestToast() != null && want.equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));
	}
}
