/*
 * Follows an offered order through its screens. It records which sound plays and reads the shown
 * fields, then accepts with 10 minutes and checks the byte sent. Next it queues a free order,
 * opens a market order's tariff, and finally refuses the first order by long press. Screens stay
 * open side by side: current is still the accepted order's screen when the refusal is done at the
 * end.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** C1: an offered order rings, shows its fields, is accepted with minutes, another is queued, a market order's tariff is shown, then a refusal. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferJobTest {

	@Test
	public void offerAcceptQueueMarketTariffRefuse() throws Exception {
		// Every MediaPlayer the app creates is recorded, so the test can read which sound resource
		// was last loaded.
		List<ShadowMediaPlayer> played = new ArrayList<>();
		// Each media source gets a fixed 100 ms duration and no preparation delay, so playback
		// needs no real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());

			run.server.pushOrder(501);
			run.await("the offer", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.NewOrder);
			OrderViewAct offer = run.next(OrderViewAct.class);
			assertEquals(R.raw.protect, played.get(played.size() - 1).getSourceResId());	// the order sound
			String order = text(offer, R.id.orderText);
			assertTrue(order, order.contains("ул. Ленина, 1") && order.contains("пр. Кирова, 10") && order.contains("250"));
			assertFalse(order, order.contains("89170000001"));	// phone only from "at place" on (uni 11 = 2)
			offer.findViewById(R.id.minutesButton).performClick();
			Button ten = (Button) offer.findViewById(R.id.popupPanel).findViewWithTag("min1");
			assertEquals("10", ten.getText().toString());	// minute choices of uni 58
			ten.performClick();
			// The first byte of frame 0x15 carries the chosen minutes: the min1 button shows 10,
			// so 10 is sent.
			assertEquals(10, run.server.awaitFrame(0x15, 5000)[0]);
			run.await("accepted", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
			OrderViewAct current = run.next(OrderViewAct.class);
			assertEquals(View.VISIBLE, current.findViewById(R.id.atPlaceButton).getVisibility());
			// Drops the repeats of the order screen started so far, so the orders list below is
			// the next screen taken.
			forget(run);

			// the driver with an order puts a free one into his queue
			parks.findViewById(R.id.no_parks_btn).performClick();
			run.await("free orders", 5000, () -> Core.getOrdersList().size() == 2);
			OrdersListAct list = run.next(OrdersListAct.class);
			ListView lv = (ListView) list.findViewById(R.id.list);
			lv.performItemClick(null, 0, 0);
			OrderViewAct free = run.next(OrderViewAct.class);
			assertTrue(text(free, R.id.orderText).contains("ул. Рахова, 5"));
			free.findViewById(R.id.btnQueue).performClick();
			// The body of uni 86 starts with the queued order's id, 504.
			assertEquals(504, int32(run.server.awaitUni(86, 5000)));
			run.await("queued", 5000, () -> toast().equals(free.getString(R.string.order_added)));

			// a market order: its tariff and parameters
			lv.performItemClick(null, 1, 1);
			OrderViewAct market = run.next(OrderViewAct.class);
			assertEquals(View.VISIBLE, market.findViewById(R.id.btnMarketTariff).getVisibility());
			market.findViewById(R.id.btnMarketTariff).performClick();
			String tariff = text(run.next(MarketTariffAct.class), R.id.orderText);
			assertTrue(tariff, tariff.contains("Биржевой Город") && tariff.contains("Минимальная сумма: 200")
					&& tariff.contains("Цена км: 20") && tariff.contains("Детское кресло: Да"));

			// long press on refuse gives the order back
			((ImgButton) current.findViewById(R.id.refuseButton)).doLongClick();
			assertEquals(501, int32(run.server.awaitFrame(0x0C, 5000)));
			run.await("refused", 5000, () -> current.isFinishing() && Orders.getCurrentOrder() == null);
		}
	}
}
