/*
 * Drives the taximeter screen end to end through the DriverApp harness. A border trip is started
 * on the city tariff, and GPS fixes plus main-looper time move the meter forward. The displayed
 * time, distance and price are checked against the tariff's formula. The same run then pauses the
 * meter, resumes it in stoppage mode, closes the trip through the bill screen, forces a reconnect
 * and takes market order 505 to check that the meter switches to that order's tariff. Each step
 * builds on the state TaximeterData holds after the step before it, so the order of steps matters.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxi064.TaximeterData.TaximeterState;
import ru.zenrenix.taxi064.ui.TaximeterAct;
import ru.zenrenix.taxi064.utils.Utils;

/** D1: the taximeter runs the city tariff the server sent on trip time, GPS distance and stoppage; start, pause, stoppage mode; a market order's tariff. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterJobTest {

	@Test
	public void meterStartsPausesAndPricesByTheServersTariffScript() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			TaximeterAct act = BorderJobTest.startBorder(run, parks, "Город/загород", 51.50, 46.0);
			assertEquals("100", text(act, R.id.tx_price));	// tariff 1: 100 р. + 25 р./км + 5 р./мин простоя
			assertEquals("Город", text(act, R.id.tx_status));
			// Runs what the screen has queued on the main looper before the first click.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

			act.findViewById(R.id.startAndPauseBtn).performClick();
			assertEquals(TaximeterState.Started, TaximeterData.getState());
			Location a = BorderJobTest.gps(run, 51.50, 46.0), b = BorderJobTest.gps(run, 51.51, 46.0);
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			// The expected distance comes from the same two fixes through Location.distanceTo, so
			// the check follows the platform's distance math instead of a fixed figure; 0.01
			// degree of latitude is about 1.11 km.
			double km = a.distanceTo(b) / 1000.0;
			assertEquals(Utils.timeSec2String(60), text(act, R.id.tx_way_time_value));
			assertEquals(String.format(act.getString(R.string.s_km), km), text(act, R.id.tx_way_value));
			// Fare is 100 plus 25 per km, rounded: with about 1.11 km that is round(127.8) = 128.
			assertEquals(String.valueOf(Math.round(100 + 25 * km)), text(act, R.id.tx_price));

			// pause: the clock stops
			act.findViewById(R.id.startAndPauseBtn).performClick();
			assertEquals(TaximeterState.Stoped, TaximeterData.getState());
			ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			// Only the 60 seconds run before the pause count; the 30 seconds spent while Stoped
			// are not added.
			assertEquals(60, TaximeterData.getTripTimeSec());

			// running again in stoppage mode: two minutes of waiting at 5 р./мин
			act.findViewById(R.id.startAndPauseBtn).performClick();
			((ImgButton) act.findViewById(R.id.stoppingBtn)).doLongClick();
			ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
			assertEquals(120, TaximeterData.getWaitTimeSec());
			// Two minutes of waiting at 5 per minute add 10 to the fare; the km term is unchanged
			// because no new fix arrived.
			assertEquals(String.valueOf(Math.round(100 + 25 * km + 10)), text(act, R.id.tx_price));
			assertEquals("Ожидание 2 мин", text(act, R.id.tx_more_string_2));

			// after a reconnect (the market tariffs' versions come again), a market order (505: the order's
			// minimum 200, the tariff's 20 р./км): the meter runs on its tariff
			((ImgButton) act.findViewById(R.id.calcBtn)).doLongClick();
			run.next(BillAct.class).findViewById(R.id.goodTermBtn).performClick();
			// Waits until the server has the trip's result before the connection is dropped.
			run.await("the trip's result", 5000, () -> !run.server.getResults().isEmpty());
			// The login count is taken before the drop, so awaitLogin waits for a new login and
			// not one already made.
			int logins = run.server.getLogins();
			run.server.dropConnection();
			assertTrue(run.server.awaitLogin(logins, 10000));
			FinishJobTest.toInside(run, 505);
			TaximeterAct market = run.next(TaximeterAct.class);
			assertEquals("Биржевой Город", text(market, R.id.tx_status));
			// With no movement yet, the price shown is the order's minimum of 200.
			assertEquals("200", text(market, R.id.tx_price));
			run.pause();
			market.findViewById(R.id.startAndPauseBtn).performClick();
			a = BorderJobTest.gps(run, 51.53, 46.03);
			b = BorderJobTest.gps(run, 51.67, 46.03);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// 0.14 degree of latitude is about 15.6 km, so 20 per km gives about 311, above the
			// 200 minimum.
			assertEquals(String.valueOf(Math.round(20 * a.distanceTo(b) / 1000f)), text(market, R.id.tx_price));
		}
	}

	/**
	 * Reads the current text of the view with this id; the view must be a TextView or the cast
	 * throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
