/*
 * Logs in through DriverApp, opens the profile from the park menu and compares the whole
 * MessageForm text with the profile the test server sends.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E8: "Профиль" in the menu shows the driver's name, call sign and payment accounts as the server sent them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

	@Test
	public void driverSeesTheProfile() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("authorised", 15000, () -> Core.getSuccessAuth());

			ParkMenu.choose(parks, "Профиль");
			MessageForm form = ParkMenu.awaitScreen(run, MessageForm.class, "Профиль");
			// The text is compared whole: a header, then name and call sign, then one pair of
			// payment system and account per account, in the server's order, each pair led by a
			// newline.
			assertEquals("Профиль:\nФИО: Иванов Иван Петрович\nПозывной: 101\n"
					+ "\nПлат.система: Qiwi\nАккаунт: 9001234567"
					+ "\nПлат.система: Сбербанк\nАккаунт: 4276 0000 0000 0001",
					((TextView) form.findViewById(R.id.messageText)).getText().toString());
		}
	}
}
