/*
 * Opens the completed-orders archive from the park menu. It checks the caption, totals and first
 * order shown for today, then steps back one day and checks again. The expected counts, sums and
 * order text are those of the fake server's archive. The captions are computed from the device
 * clock with the same dd.MM pattern the screen uses.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxi064.ui.OrderHistAct;

/** E7: the completed-orders archive opens on today and goes back a day. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistJobTest {

	private static String text(OrderHistAct a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void driverBrowsesTheArchiveByDay() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			// The menu is used only after auth has succeeded and the orders-history flag is on.
			run.await("authorised", 15000, () -> Core.getSuccessAuth() && Core.getUseOrdersHistory());

			ParkMenu.choose(parks, "Архив выполненных");
			OrderHistAct hist = ParkMenu.awaitScreen(run, OrderHistAct.class);
			long today = System.currentTimeMillis();
			assertEquals("Заказы от " + DateFormat.format("dd.MM", today), text(hist, R.id.captionText));
			assertEquals("Кол-во:1 Сумма:0", text(hist, R.id.statText));
			assertTrue(text(hist, R.id.orderText).startsWith("Состояние завершения:\nПрекращён"));

			hist.findViewById(R.id.prevButton).performClick();
			// 86400000 ms is 24 hours, so subtracting it from now gives yesterday's day, e.g.
			// "Заказы от 01.03" when today is 02.03.
			String yesterday = "Заказы от " + DateFormat.format("dd.MM", today - 86400000L);
			// The previous day loads after the click rather than at once, so the caption is
			// polled.
			run.await("yesterday", 5000, () -> text(hist, R.id.captionText).equals(yesterday));
			assertEquals("Кол-во:2 Сумма:1150", text(hist, R.id.statText));
			assertEquals("1/2", text(hist, R.id.pageText));
			assertTrue(text(hist, R.id.orderText).startsWith("Заказ:\n401\n\nПодача:\nул. Ленина, 1"));
		}
	}
}
