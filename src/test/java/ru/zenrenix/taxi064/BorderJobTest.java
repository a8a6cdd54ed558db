/*
 * Covers a street-hail trip. startBorder waits for tariffs and city ranges, sends a GPS location,
 * opens the park menu's "Бордюр" item, picks a tariff in BorderMenuActivity and passes its result
 * back to the park list, which opens TaximeterAct. The first test meters one minute on the hourly
 * tariff and checks the result the server records. The second checks that OrderStorage gives new
 * border ids that skip ids of orders it still keeps.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dispatch.DispatchServer;
import ru.zenrenix.taxi064.misc.OrderBox;
import ru.zenrenix.taxi064.ui.BorderMenuActivity;
import ru.zenrenix.taxi064.ui.TaximeterAct;
import ru.zenrenix.taxi064.utils.OrderStorage;

/** D5: a street-hail trip: menu "Бордюр" -> "Почасовой" -> the taximeter on the hourly tariff -> finish as order -1. */
@RunWith(RobolectricTestRunner.class)
public class BorderJobTest {

	@Test
	public void hourlyStreetHailTripIsMeteredAndFinished() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			TaximeterAct meter = startBorder(run, parks, "Почасовой", 51.53, 46.03);
			// The trip-start frame is read in the server's byte order: one byte that must be 0,
			// then the tariff as an int.
			ByteBuffer start = ByteBuffer.wrap(run.server.awaitFrame(0x29, 5000)).order(DispatchServer.ORDER);
			assertEquals(0, start.get());
			assertEquals(3, start.getInt());	// the hourly tariff, picked by the tariff shift script
			assertEquals("Почасовой", ((TextView) meter.findViewById(R.id.tx_status)).getText().toString());

			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);	// ImgButtons take no click within 500 ms of another
			meter.findViewById(R.id.startAndPauseBtn).performClick();
			// One minute of looper time is metered at the hourly rate.
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			((ImgButton) meter.findViewById(R.id.calcBtn)).doLongClick();
			BillAct bill = run.next(BillAct.class);
			bill.findViewById(R.id.goodTermBtn).performClick();
			run.await("the trip's result", 5000, () -> !run.server.getResults().isEmpty());
			DispatchServer.Result r = run.server.getResults().get(0);
			// A street-hail trip has no dispatch order, so its result carries order id -1.
			assertEquals(-1, r.orderId);
			assertEquals(true, r.border && r.ok);
			assertEquals(3, r.tariff);
			// Worked out: 300 plus 10 per minute for 1 minute gives 310.
			assertEquals(310f, r.amount, 0.01f);	// 300 + 10 р./мин
			// The current order state must be back to None after the result is sent.
			assertEquals(Core.OrderState.None, Orders.getCurrentOrderState());
		}
	}

	/** Trips finished offline get ids that miss the kept ones: here 2 and 3, order 1's already acknowledged. */
	@Test
	public void offlineBorderIdsMissKeptOnes() {
		// Saves two border orders with ids 2 and 3, so the ids generated next must skip them.
		OrderStorage storage = new OrderStorage(RuntimeEnvironment.getApplication());
		for (int id : new int[] {2, 3}) {
			OrderBox ob = new OrderBox();
			ob.setBorderAspect(true);
			ob.setOrderId(id);
			storage.saveOrder(ob);
		}
		// Each genBorderId call moves to the next free id, and getGenBorderId reads the last one
		// made: 4, then 5.
		storage.genBorderId();
		int first = storage.getGenBorderId();
		storage.genBorderId();
		assertEquals(Arrays.asList(4, 5), Arrays.asList(first, storage.getGenBorderId()));
	}

	/**
	 * After login and the tariffs: a GPS fix, then the park list's menu "Бордюр" and the border
	 * menu's item, whose result goes back to the park list; returns the taximeter.
	 */
	static TaximeterAct startBorder(DriverApp run, ParkListAct parks, String item, double lat, double lon)
			throws Exception {
		// All three data sets must be at version 1 and the connection confirmed before the tariff
		// for the location can be chosen.
		run.await("the tariffs and city ranges", 15000, () -> Core.getInstance().connectionConfirmed
				&& TariffStorage.getVersion() == 1 && TariffShifts.getVersion() == 1 && CityRanges.getVersion() == 1);
		gps(run, lat, lon);
		// The menu key opens the park list's menuPanel, which click then searches.
		parks.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		click(parks.findViewById(R.id.menuPanel), "Бордюр");
		BorderMenuActivity menu = run.next(BorderMenuActivity.class);
		click(menu.getWindow().getDecorView(), item);
		// The two activities were built separately, so Robolectric does not deliver the menu's
		// result; it is handed to the park list here.
		shadowOf(parks).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// Lets the park list handle the result and start TaximeterAct before next looks for it.
		run.idle();
		return run.next(TaximeterAct.class);
	}

	/** A GPS fix, as the receiver gives it to the app. */
	static Location gps(DriverApp run, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamps the location with the current time, as a receiver's reading carries.
		fix.setTime(System.currentTimeMillis());
		// simulateLocation passes the location to the listeners registered with LocationManager.
		shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return fix;
	}

	/** Clicks the row (the text's clickable parent) that shows the text. */
	private static boolean click(View v, String text) {
		// Searches depth-first in child order, and the first matching TextView wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			View row = v;
			// The text must have an ancestor with a click listener. Otherwise the walk runs past
			// the top of the view tree and throws.
			while (!row.hasOnClickListeners())
				row = (View) row.getParent();
			return row.performClick();
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
