/*
 * Checks that a driver already on a trip can release the order through the order screen's release
 * form. The dispatch server's data is seeded so that the app starts inside order 501. From there
 * the taximeter opens the order screen, its release button opens the form, and the form's answer
 * reaches the server as a uni 95 frame. The park id and the release time are then read back from
 * that frame in the server's byte order.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchData;
import dispatch.DispatchServer;
import ru.zenrenix.taxi064.ui.TaximeterAct;

/** C5: on a trip the driver tells at which park and in how many minutes he is free (uni 94 allows it, uni 95 goes out). */
@RunWith(RobolectricTestRunner.class)
public class DriverReleaseJobTest {

	@Test
	public void releaseParkAndTimeFromTheTripsOrderScreen() throws Exception {
		try (DriverApp run = new DriverApp()) {
			DispatchData data = run.server.getData();	// the driver is on a trip with order 501
			// Order 501 is taken out of the free list and made current, and state 4 is set before
			// launch, so the app's first sync already reports the Inside state.
			data.current = data.order(501);
			data.orders.remove(data.current);
			data.currentState = 4;
			run.launch();
			run.await("the trip", 15000, () -> Orders.getCurrentOrderState() == Core.OrderState.Inside);
			TaximeterAct meter = run.next(TaximeterAct.class);
			meter.findViewById(R.id.btn_order).performClick();
			OrderViewAct order = run.next(OrderViewAct.class);
			assertTrue(text(order, R.id.orderText).contains("пр. Кирова, 10"));
			View release = order.findViewById(R.id.btnRelease);
			assertEquals(View.VISIBLE, release.getVisibility());	// option.94=1 in the stand-in's data
			run.pause();
			release.performClick();

			DriverReleaseTimeAct form = run.next(DriverReleaseTimeAct.class);
			((RadioGroup) form.findViewById(R.id.parksLayout)).check(2);	// "Центр"
			((EditText) form.findViewById(R.id.timeEditText)).setText("15");
			// The time is taken just before the click. The sent time must equal now + 15 * 60 =
			// now + 900 s, with 2 s of slack for the click.
			long now = System.currentTimeMillis() / 1000;
			form.findViewById(R.id.okBtn).performClick();
			// Both ints are read in DispatchServer.ORDER: first the park id, which must be the
			// radio id 2 checked above, then the release time in epoch seconds.
			ByteBuffer sent = ByteBuffer.wrap(run.server.awaitUni(95, 5000)).order(DispatchServer.ORDER);
			assertEquals(2, sent.getInt());
			assertEquals(now + 15 * 60, sent.getInt(), 2);
			assertTrue(form.isFinishing());
		}
	}
}
