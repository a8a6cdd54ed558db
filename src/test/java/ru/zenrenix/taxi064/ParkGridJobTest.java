/*
 * Checks the park grid on and off shift on a fixed-size screen. The fake server's data is set up
 * before launch: the driver is placed in one park and another park's cars are cleared. Button
 * texts, background colours, sizes and the page counter are then read from the view tree. After
 * the server turns the shift off, the grid gives way to a text.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** B1: on shift the parks show as pages of coloured "pos#cars:orders" buttons under the crew state; off shift a text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ParkGridJobTest {

	@Test
	public void parkGridOnAndOffShift() throws Exception {
		try (DriverApp run = new DriverApp()) {
			// myPark is set before launch, so the first park list already has the driver in a
			// queue.
			run.server.getData().myPark = 1;			// the driver stands at Вокзал, third in its queue
			run.server.getData().park(2).cars.clear();	// Центр: an order and no cars
			// The preference is set before launch so the grid is built with it; with it, three
			// parks need two pages.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("portParkRows", "1").commit();
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			// The position is awaited too, since the park list can arrive before the driver's
			// place in it.
			run.await("the parks", 10000, () -> Core.getParkingList().size() == 3 && Core.getInstance().getMyParkingPosition() == 3);
			// Lets pending layout passes run, so heights and visibilities below are final.
			run.idle();

			List<ParkButton> buttons = new ArrayList<>();
			collect(parks.findViewById(R.id.parksList), buttons);
			// Reads as position#cars:orders where the driver stands, else cars:orders: "3#3:2" is
			// third in a queue of 3 cars with 2 orders, "0:1" no cars and one order.
			assertEquals("Вокзал\n3#3:2", buttons.get(0).getText().toString());
			assertEquals("Центр\n0:1", buttons.get(1).getText().toString());
			assertEquals("Аэропорт\n0:0", buttons.get(2).getText().toString());
			View grid = parks.findViewById(R.id.parksList);		// the grid takes the free height
			assertEquals(((View) grid.getParent()).getHeight(), grid.getHeight());
			ParkButton b = buttons.get(0);		// tall enough for its two lines
			// The button's height must cover its text layout plus top and bottom padding, so
			// neither line is clipped.
			assertTrue(b.getHeight() >= b.getLayout().getHeight() + b.getCompoundPaddingTop() + b.getCompoundPaddingBottom());
			// A park with an order and no cars gets the red background, one with neither the plain
			// one.
			assertBackground(parks, R.drawable.parks_bg_red_day, buttons.get(1));
			assertBackground(parks, R.drawable.parks_bg_simple_day, buttons.get(2));
			assertEquals("Свободен / Без заказа", ((TextView) parks.findViewById(R.id.currentCrewStateLabel)).getText().toString());

			TextView pageCounter = find(parks.findViewById(R.id.parksList), "стр.");
			assertEquals("стр.1/2", pageCounter.getText().toString());
			swipeLeft(parks.findViewById(R.id.parksList));
			assertEquals("стр.2/2", find(parks.findViewById(R.id.parksList), "стр.").getText().toString());

			run.server.setShift(false);
			run.await("off shift", 5000, () -> !Core.getOnShift());
			run.idle();
			assertEquals(View.VISIBLE, parks.findViewById(R.id.noShiftText).getVisibility());
			assertEquals(View.GONE, parks.findViewById(R.id.parksList).getVisibility());
		}
	}

	/**
	 * Compares the drawables' colours, not the objects, since getDrawable yields a new instance.
	 */
	private static void assertBackground(ParkListAct parks, int drawable, View button) {
		assertEquals(colour(parks.getDrawable(drawable)), colour(button.getBackground()));
	}

	/**
	 * getCurrent picks the state now shown; throws ClassCastException if that is not a
	 * GradientDrawable.
	 */
	private static int colour(Drawable d) {
		return ((GradientDrawable) d.getCurrent()).getColor().getDefaultColor();
	}

	/**
	 * A 400 px drag from x 600 to x 200 at y 100 over 40 ms, fed to the grid as down, move and up.
	 */
	private static void swipeLeft(View table) {
		long t = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 100, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 100, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 100, 0));
	}

	/**
	 * Gathers visible ParkButtons depth-first, in layout order; hidden buttons are skipped.
	 */
	private static void collect(View v, List<ParkButton> out) {
		if (v instanceof ParkButton && v.getVisibility() == View.VISIBLE)
			out.add((ParkButton) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Depth-first search for the first TextView whose text starts with the prefix; null if none.
	 */
	private static TextView find(View v, String prefix) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
				if (t != null)
					return t;
			}
		return null;
	}
}
