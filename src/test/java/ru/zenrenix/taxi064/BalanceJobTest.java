/*
 * Takes "Баланс" from the park menu and checks the server's balance in a MessageForm. It then adds
 * a free order and checks that a "Новые заказы" notice appears with a 3-second countdown and
 * closes by itself.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** E5: "Баланс" from the menu shows the server's balance; a new free order shows a service message that closes itself. */
@RunWith(RobolectricTestRunner.class)
public class BalanceJobTest {

	private static String text(MessageForm form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	@Test
	public void driverAsksTheBalanceAndSeesATimedNotice() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("authorised", 15000, () -> Core.getSuccessAuth() && !Core.getParkingList().isEmpty());

			ParkMenu.choose(parks, "Баланс");
			MessageForm balance = ParkMenu.awaitScreen(run, MessageForm.class, "Баланс");
			// The expected text puts the balance with two decimals on a second line.
			assertEquals(String.format("Баланс:\n%.2f руб.", 1250.50f), text(balance, R.id.messageText));

			PreferenceManager.getDefaultSharedPreferences(run.app).edit()
					.putString("freeOrderShowMessagePeriod", "3").commit();
			run.server.addOrder(3, "Аэропорт, терминал 1", "Вокзал");
			MessageForm notice = ParkMenu.awaitScreen(run, MessageForm.class, "Новые заказы");
			// One new order is expected, counted under "Аэропорт"; the line ends in CR LF.
			assertEquals("Новые заказы:\nАэропорт: 1\r\n", text(notice, R.id.messageText));
			assertEquals("Закроется через 3 сек.", text(notice, R.id.closeText));
			run.await("closing by itself", 6000, notice::isFinishing);
			// The counter ends at 0 when the form closes itself.
			assertTrue(text(notice, R.id.closeText).endsWith(" 0 сек."));
		}
	}
}
