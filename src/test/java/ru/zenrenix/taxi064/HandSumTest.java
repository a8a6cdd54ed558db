/*
 * Checks entry of the fare by hand. Option 80 is set so the trip ends on HandSumAct instead of the
 * taximeter. A typed value must survive leaving and reopening the screen. A sum under the order's
 * amount must be cleared and refused, while a higher one must finish the order and reach the
 * server.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;

/** D4: the server turns the meter off (uni 80); the driver types the sum, one below the order's amount is refused. */
@RunWith(RobolectricTestRunner.class)
public class HandSumTest {

	@Test
	public void sumBelowTheMinimumIsRefusedAndAnAllowedOneFinishesTheOrder() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.server.getData().options.put(80, new byte[] { 0, 1 });	// no taximeter; less than the amount refused
			run.launch();
			FinishJobTest.toInside(run, 502);	// amount 300
			HandSumAct act = run.next(HandSumAct.class);
			EditText edit = act.findViewById(R.id.editText);
			edit.setText("350.05");	// kept on leaving the screen, shown as typed when it opens again
			// onPause is called directly through reflection. A second instance built from the same
			// intent must then show the stored text exactly as typed.
			ReflectionHelpers.callInstanceMethod(act, "onPause");
			HandSumAct again = Robolectric.buildActivity(HandSumAct.class, act.getIntent()).setup().get();
			assertEquals("350.05", ((EditText) again.findViewById(R.id.editText)).getText().toString());
			again.finish();
			edit.setText("200");
			run.pause();
			// 200 is below the order's amount of 300, so the click must leave the screen open,
			// empty the field and keep the order in the Inside state.
			act.findViewById(R.id.goodTermBtn).performClick();
			assertFalse(act.isFinishing());
			assertEquals("", edit.getText().toString());
			assertEquals(Core.OrderState.Inside, Orders.getCurrentOrderState());

			edit.setText("350");
			run.pause();
			// 350 is above 300 and must be sent unchanged as the result amount.
			act.findViewById(R.id.goodTermBtn).performClick();
			assertTrue(act.isFinishing());
			run.await("the result", 5000, () -> !run.server.getResults().isEmpty());
			DispatchServer.Result r = run.server.getResults().get(0);
			assertEquals(502, r.orderId);
			assertEquals(350f, r.amount, 0f);
			assertEquals(Core.OrderState.None, Orders.getCurrentOrderState());
		}
	}
}
