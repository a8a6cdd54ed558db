/*
 * Checks a park's context menu: registering there, listing its orders and cars, and leaving.
 * choose taps the park's button and builds the ContextMenuActivity the button asked for. It clicks
 * the item with the wanted label and hands the result back to the park list, as Android would. The
 * park's button text is polled to see the queue change.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.taxi064.ui.ContextMenuActivity;

/** B2: a park's menu registers the driver there and back out, and opens its orders and its cars. */
@RunWith(RobolectricTestRunner.class)
public class ParkMenuJobTest {

	@Test
	public void parkMenu() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the parks", 10000, () -> Core.getParkingList().size() == 3);
			run.idle();

			// Registering puts the driver in park 1; its button then shows his position before the
			// counts.
			choose(run, parks, "Вокзал", R.string.btn_reg);
			run.await("registered", 5000, () -> Core.getInstance().getMyCurrentParking() == 1);
			run.await("third in the queue", 5000, () -> parkText(parks, "Вокзал").equals("Вокзал\n3#3:2"));

			choose(run, parks, "Вокзал", R.string.btn_orders);
			OrdersListAct orders = run.awaitNext(OrdersListAct.class);
			// The orders list, opened from Вокзал, names the park in its caption.
			assertEquals(2, ((ListView) orders.findViewById(R.id.list)).getAdapter().getCount());
			assertEquals("Заказы: Вокзал", ((TextView) orders.findViewById(R.id.captionText)).getText().toString());

			choose(run, parks, "Вокзал", R.string.btn_cars);
			CrewsListAct crews = run.awaitNext(CrewsListAct.class);
			ListView list = crews.findViewById(R.id.list);
			assertEquals(3, list.getAdapter().getCount());
			// The third car is marked as the driver's own.
			assertEquals(true, ((CarListItem) list.getAdapter().getItem(2)).ownMark);

			choose(run, parks, "Вокзал", R.string.btn_leavefrompark);
			// Leaving needs both the server's record cleared to 0 and the app's current park
			// changed.
			run.await("left", 5000, () -> run.server.getData().myPark == 0 && Core.getInstance().getMyCurrentParking() != 1);
			// Off the queue, the button drops the position: "2:2" is 2 cars and 2 orders.
			run.await("the park's plain counts", 5000, () -> parkText(parks, "Вокзал").equals("Вокзал\n2:2"));
		}
	}

	/** Taps the park's button, then the menu item, and hands the menu's answer back as Android does. */
	private static void choose(DriverApp run, ParkListAct parks, String park, int item) {
		// Idles first so the park buttons exist and show current counts.
		run.idle();
		button(parks.getWindow().getDecorView(), park).performClick();
		// The park button starts the menu for a result; that intent is what the menu screen is
		// built from and what the result answers.
		ShadowActivity.IntentForResult menu = shadowOf(parks).getNextStartedActivityForResult();
		ContextMenuActivity cm = Robolectric.buildActivity(ContextMenuActivity.class, menu.intent).setup().get();
		String label = parks.getString(item);
		int[] ids = { R.id.cm_item1, R.id.cm_item2, R.id.cm_item3 }, texts = { R.id.cm_text1, R.id.cm_text2, R.id.cm_text3 };
		// Items are matched by shown label across the three slots; if none matches, nothing is
		// clicked and the assertion below fails.
		for (int i = 0; i < 3; i++)
			if (label.equals(((TextView) cm.findViewById(texts[i])).getText().toString()))
				cm.findViewById(ids[i]).performClick();
		assertEquals(label, shadowOf(cm).getResultIntent().getStringExtra("cm_parks"));
		// Robolectric doesn't return results between activities on its own, so the menu's code and
		// intent are passed back by hand.
		shadowOf(parks).receiveResult(menu.intent, shadowOf(cm).getResultCode(), shadowOf(cm).getResultIntent());
	}

	private static String parkText(ParkListAct parks, String park) {
		return button(parks.getWindow().getDecorView(), park).getText().toString();
	}

	/**
	 * Finds a park's button depth-first by its first line; the trailing newline keeps one park
	 * name from matching a longer one that starts with it.
	 */
	private static ParkButton button(View v, String park) {
		if (v instanceof ParkButton && ((ParkButton) v).getText().toString().startsWith(park + "\n"))
			return (ParkButton) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ParkButton b = button(((ViewGroup) v).getChildAt(i), park);
				if (b != null)
					return b;
			}
		return null;
	}
}
