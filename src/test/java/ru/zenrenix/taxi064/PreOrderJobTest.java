/*
 * Takes a free pre-order from the park list, finds it among the driver's own pre-orders, and
 * cancels it. The list shown is told apart by Core's orders-list park id: -2 after the free
 * pre-orders button, -3 after the "Мои предварительные" menu row. The server's frames prove what
 * was sent at each step.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4: the driver takes a free pre-order, finds it among his own and cancels it. */
@RunWith(RobolectricTestRunner.class)
public class PreOrderJobTest {

	@Test
	public void takeListAndCancelMyPreOrder() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());

			parks.findViewById(R.id.free_prior_btn).performClick();
			run.await("free pre-orders", 5000, () -> Core.getOrdersListParkId() == -2 && Core.getOrdersList().size() == 1);
			((ListView) run.next(OrdersListAct.class).findViewById(R.id.list)).performItemClick(null, 0, 0);
			OrderViewAct pre = run.next(OrderViewAct.class);
			assertTrue(text(pre, R.id.orderText).contains("20.12.26 07:30"));
			pre.findViewById(R.id.getButton).performClick();
			// Taking the pre-order sends frame 0x18 with the order id, 601.
			assertEquals(601, int32(run.server.awaitFrame(0x18, 5000)));
			// Each poll removes one started activity, so other screens ahead of the answer are
			// dropped.
			run.await("the answer", 5000, () -> {	// other notices (news) may come before it
				Intent message = shadowOf(run.app).getNextStartedActivity();
				return message != null && MessageForm.class.getName().equals(message.getComponent().getClassName())
						&& pre.getString(R.string.order_pre_get).equals(message.getStringExtra("text"));
			});
			assertTrue(pre.isFinishing());

			// menu "Мои предварительные": both of his pre-orders; he cancels the one just taken
			parks.findViewById(R.id.moreBtn).performClick();
			ArrayList<View> found = new ArrayList<>();
			// The menu row is found by its text, and its parent is clicked as the row.
			parks.findViewById(R.id.menuPanel).findViewsWithText(found, "Мои предварительные", View.FIND_VIEWS_WITH_TEXT);
			((View) found.get(0).getParent()).performClick();
			run.await("my pre-orders", 5000, () -> Core.getOrdersListParkId() == -3 && Core.getOrdersList().size() == 2);
			// The position of 601 in the driver's list is looked up, so the test doesn't rely on
			// list order.
			int index = Core.getOrdersList().indexOf(Core.getOrderFromId(601));
			((ListView) run.next(OrdersListAct.class).findViewById(R.id.list)).performItemClick(null, index, index);
			OrderViewAct mine = run.next(OrderViewAct.class);
			((ImgButton) mine.findViewById(R.id.refuseButton)).doLongClick();
			// A long press on refuse cancels a pre-order with uni 43, whose body starts with the
			// id 601.
			assertEquals(601, int32(run.server.awaitUni(43, 5000)));
			run.await("cancelled", 5000, mine::isFinishing);
			assertEquals(mine.getString(R.string.order_pre_cancel), toast());
		}
	}
}
