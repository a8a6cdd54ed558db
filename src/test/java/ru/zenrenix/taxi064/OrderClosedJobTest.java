/*
 * Checks three ways an order ends without the driver closing it. First, a free order is taken by
 * another driver while its screen is shown. Second, an accepted order is changed and then
 * cancelled by the dispatcher. Third, the dispatcher finishes an order. The last two parts go
 * through accept, which clears the queue of started screens. That way, later run.next and message
 * calls see only screens started by the server's next move.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C3: taken by another driver, changed, cancelled and finished by the dispatcher: the driver is told and the order screens close. */
@RunWith(RobolectricTestRunner.class)
public class OrderClosedJobTest {

	@Test
	public void takenChangedCancelledFinished() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());

			// another driver takes the free order the driver looks at
			parks.findViewById(R.id.no_parks_btn).performClick();
			run.await("free orders", 5000, () -> Core.getOrdersList().size() == 2);
			((ListView) run.next(OrdersListAct.class).findViewById(R.id.list)).performItemClick(null, 0, 0);
			OrderViewAct free = run.next(OrderViewAct.class);
			run.server.takenByAnother(504);
			// Waits for the you_no_time toast; the next assertion checks that the same text
			// mentions the other driver.
			run.await("the news", 5000, () -> toast().equals(free.getString(R.string.you_no_time)));
			assertTrue(toast(), toast().contains("другому водителю"));
			// Trying to take the already-taken order is what closes its screen, so the test waits
			// on isFinishing rather than on a new screen.
			free.findViewById(R.id.minutesButton).performClick();
			free.findViewById(R.id.popupPanel).findViewWithTag("min1").performClick();
			run.await("the screen closes", 5000, free::isFinishing);

			// the dispatcher changes the order, then cancels it
			OrderViewAct accepted = accept(run, 501);
			run.server.changeOrder("Подъезд 3, код 45");
			// Uses peek, so the changed order's screen stays queued for run.next on the next line.
			run.await("the changed order", 5000, () -> shadowOf(run.app).peekNextStartedActivity() != null);
			OrderViewAct changed = run.next(OrderViewAct.class);
			assertTrue(text(changed, R.id.orderText).contains("Подъезд 3, код 45"));
			run.server.cancelOrder();
			run.await("cancelled", 5000, () -> Orders.getCurrentOrder() == null);
			assertEquals(changed.getString(R.string.order_canceled), message(run));
			// A bare Instrumentation drives pause and resume by hand, as when the message form
			// covers and then uncovers the order screen.
			Instrumentation i = new Instrumentation();
			i.callActivityOnPause(changed);	// the message is read, the order screen comes back and closes
			i.callActivityOnResume(changed);
			assertTrue(changed.isFinishing());

			// the dispatcher finishes an order
			accepted = accept(run, 503);
			run.server.finishOrder(true);
			// finishOrder(true) closes the accepted screen and resets the state to None; the
			// success message is then the last MessageForm started.
			run.await("finished", 5000, accepted::isFinishing);
			assertEquals(Core.OrderState.None, Orders.getCurrentOrderState());
			assertEquals(accepted.getString(R.string.order_has_been_completed_successfully), message(run));
		}
	}

	/**
	 * Pushes the order and waits for NewOrder. Then it takes the offer screen, taps the min1
	 * minute choice and waits for Accepted. It returns the screen started for the accepted order.
	 * forget then drops any further started screens, so the caller sees only what the server's
	 * next action starts.
	 */
	private static OrderViewAct accept(DriverApp run, int order) throws InterruptedException {
		run.server.pushOrder(order);
		run.await("the offer", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.NewOrder);
		OrderViewAct offer = run.next(OrderViewAct.class);
		offer.findViewById(R.id.minutesButton).performClick();
		offer.findViewById(R.id.popupPanel).findViewWithTag("min1").performClick();
		run.await("accepted", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
		OrderViewAct accepted = run.next(OrderViewAct.class);
		forget(run);
		return accepted;
	}

	/** The text of the message form the app opened last. */
	private static String message(DriverApp run) {
		// Drains every started activity and keeps the text extra of the last MessageForm. It
		// returns null if none was started, and leaves the queue empty either way.
		String text = null;
		Intent i;
		while ((i = shadowOf(run.app).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(MessageForm.class.getName()))
				text = i.getStringExtra("text");
		return text;
	}
}
