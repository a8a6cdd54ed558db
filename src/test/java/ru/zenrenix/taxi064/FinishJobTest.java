/*
 * Runs a whole priced trip and checks the bill. toInside takes an order from its offer to the
 * client being inside. The taximeter then measures a 60 s ride between two GPS positions, and a
 * long press on the calculate button opens the bill. The sounds played are matched against the
 * fare, and the good button sends the result that the server records. Media players are caught
 * through Robolectric's create listener, set before the app starts, so every sound is counted.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.DispatchServer;
import ru.zenrenix.taxi064.ui.TaximeterAct;

/** D3: an order's trip is calculated: the fare is spoken, the bill shows the script's rows and total, "good" sends 0x0E + uni 65 + uni 6. */
@RunWith(RobolectricTestRunner.class)
public class FinishJobTest {

	@Test
	public void billIsShownSpokenAndSent() throws Exception {
		List<ShadowMediaPlayer> played = new ArrayList<>();
		// Every media source is given a 100 ms length with no preparation delay, so queued sounds
		// play through as the looper is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		try (DriverApp run = new DriverApp()) {
			run.launch();
			toInside(run, 502);
			TaximeterAct meter = run.next(TaximeterAct.class);
			run.pause();
			Location from = BorderJobTest.gps(run, 51.53, 46.03);
			meter.findViewById(R.id.startAndPauseBtn).performClick();
			Location to = BorderJobTest.gps(run, 51.54, 46.03);
			// Advancing the main looper by 60 s is what gives the trip its length; the result's
			// tripTimeSec is later checked to be 60 within 1 s.
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			// Sounds played before the calculation are dropped, so the list holds only the bill's
			// announcement.
			played.clear();
			((ImgButton) meter.findViewById(R.id.calcBtn)).doLongClick();
			// The expected fare is rebuilt from the two positions. They lie 0.01 degree of
			// latitude apart, about 1.11 km, so 100 + 25 * 1.11 ≈ 127.8.
			float sum = 100 + 25 * from.distanceTo(to) / 1000f;	// the city tariff: 100 + 25 р./км
			assertEquals(127.8f, sum, 0.05f);

			BillAct bill = run.next(BillAct.class);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			// "к оплате сто двадцать семь рублей ... коп., спасибо" (Sum: 127.8)
			List<Integer> spoken = played.stream().map(p -> p.getSourceResId()).collect(Collectors.toList());
			// The first five sounds say 127 as 100, 20, 7 after the to-pay word, then the roubles
			// word. The kopeck wording varies with the fraction, so only its presence is checked,
			// and the thanks must come last.
			assertEquals(Arrays.asList(R.raw.topay, R.raw.n100, R.raw.n20, R.raw.n7, R.raw.rub_multi_gen), spoken.subList(0, 5));
			assertTrue(spoken.contains(R.raw.kop) || spoken.contains(R.raw.kop_gen) || spoken.contains(R.raw.kop_multi_gen));
			assertEquals(R.raw.thank, (int) spoken.get(spoken.size() - 1));
			assertTrue(text(bill, R.id.dateText).startsWith(new SimpleDateFormat("dd.MM.yy").format(new Date())));
			// Math.round(127.8) gives "128", which must appear both as the bill total and as the
			// sum of the last detail row.
			String total = String.valueOf(Math.round(sum));	// SumStr: the script's whole roubles
			assertEquals(total, text(bill, R.id.totalAmntText));
			ViewGroup rows = bill.findViewById(R.id.detailsLayout);
			assertEquals(3, rows.getChildCount());
			assertEquals("Путь", text(rows.getChildAt(1), R.id.textText));
			assertEquals("Итого", text(rows.getChildAt(2), R.id.textText));
			assertEquals(total, text(rows.getChildAt(2), R.id.sumText));

			bill.findViewById(R.id.goodTermBtn).performClick();
			run.await("the result", 5000, () -> !run.server.getResults().isEmpty() && run.server.getResults().get(0).tripTimeSec > 0);
			DispatchServer.Result r = run.server.getResults().get(0);
			assertEquals(502, r.orderId);
			assertTrue(r.ok);
			assertEquals(sum, r.amount, 0.01f);
			assertTrue("trip time " + r.tripTimeSec, Math.abs(60 - r.tripTimeSec) <= 1);
			// The distance is compared in kilometres: the metres between the positions divided by
			// 1000.
			assertEquals(from.distanceTo(to) / 1000f, r.distance, 0.001f);
			assertTrue(r.bill, r.bill.startsWith("<Bill><Row Code=\"1\" Text=\"Посадка\""));
			// Once the result is sent, the app holds no current order.
			assertEquals(Core.OrderState.None, Orders.getCurrentOrderState());
		}
	}

	/**
	 * After login and the tariffs, a GPS fix in the city; the stand-in offers the order, the driver
	 * takes it with 0 minutes (at place at once) and the client gets in.
	 */
	static void toInside(DriverApp run, int orderId) throws Exception {
		run.next(ParkListAct.class);
		// The GPS position and the order push wait until the connection is confirmed and the
		// tariff, shift and city range data have all reached version 1.
		run.await("the tariffs", 15000, () -> Core.getInstance().connectionConfirmed && TariffStorage.getVersion() == 1
				&& TariffShifts.getVersion() == 1 && CityRanges.getVersion() == 1);
		BorderJobTest.gps(run, 51.53, 46.03);
		run.server.pushOrder(orderId);
		run.await("the offer", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.NewOrder);
		OrderViewAct offer = run.next(OrderViewAct.class);
		run.pause();
		offer.findViewById(R.id.minutesButton).performClick();
		offer.findViewById(R.id.atPlaceButton).performClick();
		// After the offer is answered with 0 minutes, the server must receive frame 0x1C before
		// the at-place screen is taken, and the inside button must then produce frame 0x1D.
		run.await("accepted", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
		run.next(OrderViewAct.class);
		assertNotNull(run.server.awaitFrame(0x1C, 5000));
		OrderViewAct atPlace = run.next(OrderViewAct.class);
		run.pause();
		atPlace.findViewById(R.id.insideButton).performClick();
		assertNotNull(run.server.awaitFrame(0x1D, 5000));
	}

	/**
	 * Reads a TextView's text from either an Activity or a View root. Any other type fails the
	 * cast, and an id with no view gives a NullPointerException.
	 */
	private static String text(Object v, int id) {
		return ((TextView) (v instanceof android.app.Activity ? ((android.app.Activity) v).findViewById(id)
				: ((android.view.View) v).findViewById(id))).getText().toString();
	}
}
