/*
 * Checks the three order lists reachable from the park list. Each button or menu item must make
 * Core ask for the list of a negative park id. The list screen must then show the matching
 * caption, one row for each order Core holds, and the expected first pickup address.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3: "Без стоянок" and "Предварительные" open the lists of parks -1 and -2, the menu's "Мои предварительные" list -3. */
@RunWith(RobolectricTestRunner.class)
public class FreeOrdersJobTest {

	@Test
	public void freeAndPreOrderLists() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the counters", 10000, () -> Core.ordersWOParkParking.orders.length == 2);
			// Pending work runs after the counter reaches 2 so that the button's label has been
			// refreshed before it is read.
			run.idle();
			Button free = parks.findViewById(R.id.no_parks_btn);
			assertEquals("Без стоянок\n(2)", free.getText().toString());

			free.performClick();
			assertList(run, -1, "ул. Рахова, 5", R.string.s_no_parks);
			parks.findViewById(R.id.free_prior_btn).performClick();
			assertList(run, -2, "ул. Советская, 7", R.string.s_free_prior);
			ParkMenu.choose(parks, "Мои предварительные");
			assertList(run, -3, "ул. Вольская, 12", R.string.s_free_prior);
		}
	}

	private static void assertList(DriverApp run, int park, String from, int caption) throws InterruptedException {
		OrdersListAct[] list = new OrdersListAct[1];
		// Because of && short-circuiting, run.next is called only once Core reports the expected
		// park id. The screen found is kept in a one-element array for the checks below.
		run.await("list " + park, 5000, () -> Core.getOrdersListParkId() == park && (list[0] = run.next(OrdersListAct.class)) != null);
		assertEquals(run.app.getString(caption), ((TextView) list[0].findViewById(R.id.captionText)).getText().toString());
		assertEquals(Core.getOrdersList().size(), ((ListView) list[0].findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(from, Core.getOrdersList().get(0).sourceAddress);
	}
}
