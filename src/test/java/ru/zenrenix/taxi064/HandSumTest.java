package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D4: with the meter off the driver types the sum; one below the order's minimum is refused. */
@RunWith(RobolectricTestRunner.class)
public class HandSumTest {

    @Test
    public void sumBelowTheMinimumIsRefusedAndAnAllowedOneFinishesTheOrder() {
        Core.setMainContext(Robolectric.buildActivity(Activity.class).setup().get());
        Core.setUseTaximeter(false);
        Core.setHandSumLessRestrict(true);
        OrderListItem order = new OrderListItem();
        order.id = 7;
        order.amount = 300;
        Orders.setCurrentOrder(order);
        Orders.setCurrentOrderState(Core.OrderState.Inside);
        TaximeterData.reset();
        TaximeterData.init();
        assertTrue(TaximeterData.getOrderData().getHandSum());

        HandSumAct act = Robolectric.buildActivity(HandSumAct.class).setup().get();
        EditText edit = act.findViewById(R.id.editText);
        edit.setText("200");
        act.findViewById(R.id.goodTermBtn).performClick();
        assertFalse(act.isFinishing());
        assertEquals(0f, TaximeterData.getCurHandSum(), 0f);
        assertEquals(Core.OrderState.Inside, Orders.getCurrentOrderState());

        edit.setText("350");
        act.findViewById(R.id.goodTermBtn).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Core.OrderState.None, Orders.getCurrentOrderState());
    }
}
