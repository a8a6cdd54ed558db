/*
 * Buys and returns a shift through ShiftPlanAct and ShiftHistAct, reached from the park menu. It
 * checks page counters, dates and the server's balance after each step. Each screen is taken with
 * run.next only after its data has reached Shifts. Dates come from Shifts.getPlanDateUnix through
 * DateFormat, so the test holds on any day.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import ru.zenrenix.taxi064.ui.ShiftHistAct;
import ru.zenrenix.taxi064.ui.ShiftPlanAct;

/** E6: the driver browses the shift plan to tomorrow, buys a shift, finds it in the archive on that day and returns it. */
@RunWith(RobolectricTestRunner.class)
public class ShiftsJobTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns "" rather than null when no toast was shown, so equals can be called on it directly.
	 */
	private static String toast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void driverBuysAndReturnsAShift() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("authorised", 15000, () -> Core.getSuccessAuth() && Core.getInstance().getUseShifts());

			ParkMenu.choose(parks, "Покупка смен");
			run.await("the plan", 5000, () -> Shifts.getPlanCount() == 3);
			ShiftPlanAct plan = run.next(ShiftPlanAct.class);
			// Seconds since the epoch. Below they are multiplied by 1000L in long, because a value
			// near 1.7e9 times 1000 overflows int.
			int today = Shifts.getPlanDateUnix();
			assertEquals("1/3", text(plan, R.id.pageText));
			assertTrue(text(plan, R.id.onDateText).endsWith(DateFormat.format("dd.MM", today * 1000L).toString()));
			plan.findViewById(R.id.nextBtn).performClick();
			// Next moves the plan by one day, 86400 s; a new ShiftPlanAct is then taken for that
			// date.
			run.await("tomorrow's plan", 5000, () -> Shifts.getPlanDateUnix() == today + 86400);
			plan = run.next(ShiftPlanAct.class);
			assertTrue(text(plan, R.id.onDateText).endsWith(DateFormat.format("dd.MM", (today + 86400) * 1000L).toString()));
			assertTrue(text(plan, R.id.shiftText).startsWith("Наименование:\nДневная"));
			plan.findViewById(R.id.buyBtn).performClick();
			run.await("bought", 5000, () -> toast().equals("Смена успешно куплена"));
			// After the purchase the balance is 950.5. The return brings it to 1250.5, so the
			// shift cost 300.
			assertEquals(950.5f, run.server.getData().balance, 0.001f);

			ParkMenu.choose(parks, "Архив смен");
			run.await("the archive", 5000, () -> Shifts.getHistCount() == 3);
			ShiftHistAct hist = run.next(ShiftHistAct.class);
			assertEquals("1/3", text(hist, R.id.pageText));
			// The bought shift shows as new, for tomorrow from 08:00.
			assertTrue(text(hist, R.id.shiftText).startsWith("Состояние: \nНовая\nНаименование:\nДневная\nПериод:\n"
					+ DateFormat.format("dd.MM 08:00", (today + 86400) * 1000L)));
			assertTrue(hist.findViewById(R.id.sellBtn).isEnabled());
			((ImgButton) hist.findViewById(R.id.sellBtn)).doLongClick();
			// The return is a long click; afterwards the activity must be finishing.
			run.await("returned", 5000, () -> toast().equals("Смена успешно возвращена"));
			assertTrue(hist.isFinishing());
			assertEquals(1250.5f, run.server.getData().balance, 0.001f);
		}
	}
}
