/*
 * Follows an accepted order through its work steps. It arrives at place with 0 minutes promised,
 * gets the route, and opens the map and a phone call. It then watches the late client's timer and
 * waiting sum, reports the client absent, and goes inside. The server's frames are awaited after
 * each tap to prove what the app sent. The order state is read from the static Orders between
 * steps.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxi064.ui.TaximeterAct;
import ru.zenrenix.tmnavigator.ui.MapActivity;

/** C2: the order at work: at place (0 minutes promised), route, call, the late client's timer and waiting sum, client absent, inside opens the taximeter. */
@RunWith(RobolectricTestRunner.class)
public class OrderWorkJobTest {

	@Test
	public void atPlaceCallWaitingClientAbsentInside() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());

			run.server.pushOrder(501);
			run.await("the offer", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.NewOrder);
			OrderViewAct offer = run.next(OrderViewAct.class);
			offer.findViewById(R.id.minutesButton).performClick();
			offer.findViewById(R.id.atPlaceButton).performClick();	// "Я на месте": 0 minutes, already there
			// The first byte of frame 0x15 holds the promised minutes; "at place" sends 0.
			assertEquals(0, run.server.awaitFrame(0x15, 5000)[0]);
			run.await("accepted", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
			// Takes the accepted screen. The state then moves to AtPlace without a further tap,
			// and another order screen is started for it.
			run.next(OrderViewAct.class);
			assertNotNull(run.server.awaitFrame(0x1C, 5000));		// at place, sent by the accepted screen
			assertEquals(Core.OrderState.AtPlace, Orders.getCurrentOrderState());
			OrderViewAct atPlace = run.next(OrderViewAct.class);
			// Empties the queue, so the route and call intents below are the next ones started.
			forget(run);
			assertEquals(View.GONE, atPlace.findViewById(R.id.atPlaceButton).getVisibility());

			run.server.sendRoute();
			// Three route points, the same pickup, stop and destination as the map tests use.
			run.await("the route", 5000, () -> Orders.getCurrentOrder().route.size() == 3);
			// run.pause comes before each tap on this screen; the order screen's buttons take no
			// click within 0.5 s of the last.
			run.pause();
			atPlace.findViewById(R.id.routeButton).performClick();
			// Only the started intent's class is checked; no map is built here.
			assertEquals(MapActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
			run.pause();
			atPlace.findViewById(R.id.makeCallButton).performClick();	// the phone shows from "at place" on
			Intent call = shadowOf(run.app).getNextStartedActivity();
			// ACTION_CALL dials straight away, and the number is the client's, hidden on the
			// offer.
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:89170000001", call.getDataString());

			// the client is late: the timer runs past zero in red and the waiting is charged
			View waiting = atPlace.findViewById(R.id.waitingSumText);
			run.await("the waiting sum", 5000, () -> waiting.getVisibility() == View.VISIBLE);
			assertTrue(text(atPlace, R.id.waitingSumText).matches("Ожидание \\d+ р\\."));
			TextView timer = (TextView) atPlace.findViewById(R.id.timerText);
			// A "-00:0" start means the timer is under ten seconds past zero, e.g. -00:04.
			assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("-00:0"));
			assertEquals(Color.RED, timer.getCurrentTextColor());

			atPlace.findViewById(R.id.clientAbsentBtn).performClick();
			assertNotNull(run.server.awaitFrame(0x20, 5000));
			// The dispatcher's answer to frame 0x20 is shown as a toast.
			run.await("the dispatcher's answer", 5000, () -> toast().equals("Телефон клиента получен"));

			run.pause();
			atPlace.findViewById(R.id.insideButton).performClick();
			assertNotNull(run.server.awaitFrame(0x1D, 5000));
			assertEquals(Core.OrderState.Inside, Orders.getCurrentOrderState());
			// Going inside sends 0x1D, sets Inside, opens the taximeter and closes the order
			// screen.
			assertNotNull(run.next(TaximeterAct.class));
			assertTrue(atPlace.isFinishing());
		}
	}
}
