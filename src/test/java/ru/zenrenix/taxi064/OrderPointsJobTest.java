/*
 * Checks the route points of an accepted order on the map, and moving the map from the order info
 * list. The test runs with native graphics and a fixed screen size so the map is laid out and
 * drawn. A local tile server's url is stored in preferences before launch. mapOfTheOrder accepts
 * an order, sends its route, waits until NavDB stores that order, and opens the map from the order
 * screen. The balloons are read from the map's icon overlays. The order info screen's result is
 * handed back to the map by hand, and the map centre is polled until it reaches the chosen point.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import ru.zenrenix.tmnavigator.misc.NavDB;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.ui.OrderInfoActivity;
import tiles.MapServer;

/** G2: the order's points from 0x27 as balloons named by its stops on the map opened from the order screen; the order info list moves the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderPointsJobTest {

	/** Launch, take order 501 with its route (0x27) and open the map from the order screen, as the driver does. */
	static MapActivity mapOfTheOrder(DriverApp run) throws Exception {
		run.launch();
		run.next(ParkListAct.class);
		run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
		// Order 501 has a stop between pickup and destination, which the balloon and row counts
		// below rely on.
		return mapOfTheOrder(run, 501);
	}

	/** Take this order with its route (0x27) and open the map from the order screen. */
	static MapActivity mapOfTheOrder(DriverApp run, int id) throws Exception {
		run.server.pushOrder(id);
		OrderViewAct offer = run.awaitNext(OrderViewAct.class);
		offer.findViewById(R.id.minutesButton).performClick();
		// min0 is the first minute choice; any choice leads to Accepted.
		offer.findViewById(R.id.popupPanel).findViewWithTag("min0").performClick();
		run.await("the order accepted", 10000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
		run.server.sendRoute();
		// The map reads the route from NavDB, so the map is opened only once NavDB holds this
		// order's id.
		run.await("the route", 10000, () -> new NavDB(run.app).loadCurrentOrderId() == id);
		OrderViewAct order = run.awaitNext(OrderViewAct.class);
		long look = System.currentTimeMillis() + 600; // the screen's buttons take no click within 0.5 s of the last
		run.await("a look at the order", 2000, () -> System.currentTimeMillis() > look);
		order.findViewById(R.id.routeButton).performClick();
		return run.next(MapActivity.class);
	}

	@Test
	public void balloonsAndOrderInfo() throws Exception {
		// The tile server is started before the app so its url can be stored; finally stops it
		// even when an assertion fails.
		MapServer tiles = new MapServer(0).start();
		try (DriverApp run = new DriverApp()) {
			// commit writes the preference synchronously, so the map sees the url as soon as it
			// opens.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("tilesUrl", tiles.tilesUrl()).commit();
			MapActivity map = mapOfTheOrder(run);
			View[] v = MapJobTest.mapViews(map);
			MapView mapView = (MapView) v[0];
			List<String> balloons = new ArrayList<>();
			// One ItemizedIconOverlay per point, each read by its first item as
			// "title/description", in overlay order: pickup, stop, destination.
			for (Overlay o : mapView.getOverlays())
				if (o instanceof ItemizedIconOverlay)
					balloons.add(((ItemizedIconOverlay<?>) o).getItem(0).mTitle + "/" + ((ItemizedIconOverlay<?>) o).getItem(0).mDescription);
			assertEquals(List.of("ул. Ленина, 1/Подача", "ул. Радищева, 12/Остановка", "пр. Кирова, 10/Назначение"), balloons);

			// The corner controls sit in the fourth child of the map's parent; its first child is
			// the bottom-right group, whose second button opens the order info. A change in that
			// layout's child order breaks this walk.
			ViewGroup bottomRight = (ViewGroup) ((ViewGroup) ((ViewGroup) mapView.getParent()).getChildAt(3)).getChildAt(0);
			bottomRight.getChildAt(1).performClick();
			OrderInfoActivity info = run.next(OrderInfoActivity.class);
			ViewGroup rows = info.findViewById(ru.zenrenix.taxi064.R.id.order_info);
			assertEquals(3, rows.getChildCount());
			assertEquals("  ул. Радищева, 12", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
			// The third row is the destination. Clicking it sets the info screen's result, and the
			// next line delivers that result to the map as Android would.
			rows.getChildAt(2).performClick();
			ShadowActivity shadow = shadowOf(info);
			shadowOf(map).receiveResult(new Intent(map, OrderInfoActivity.class), shadow.getResultCode(), shadow.getResultIntent());
			// Each poll draws a frame so the map can move. A tolerance of 1000 in E6 units is
			// 0.001 degree on each axis.
			run.await("the map at the destination", 5000, () -> {
				MapJobTest.frame(run, map);
				return Math.abs(mapView.getMapCenter().getLatitudeE6() - 51546200) < 1000
						&& Math.abs(mapView.getMapCenter().getLongitudeE6() - 46011000) < 1000;
			});
			StartApp.save(map, new File("target/screenshots/map-order.png"));

			// the next order has no stops: the list's last row is its destination
			run.server.finishOrder(true);
			run.await("the order finished", 5000, () -> Orders.getCurrentOrderState() == Core.OrderState.None);
			OrderScreens.forget(run);
			MapActivity next = mapOfTheOrder(run, 503);
			MapView nextView = (MapView) MapJobTest.mapViews(next)[0];
			((ViewGroup) ((ViewGroup) ((ViewGroup) nextView.getParent()).getChildAt(3)).getChildAt(0)).getChildAt(1).performClick();
			info = run.next(OrderInfoActivity.class);
			rows = info.findViewById(ru.zenrenix.taxi064.R.id.order_info);
			// With no stops, the last row is the destination whatever the row count.
			rows.getChildAt(rows.getChildCount() - 1).performClick();
			shadow = shadowOf(info);
			shadowOf(next).receiveResult(new Intent(next, OrderInfoActivity.class), shadow.getResultCode(), shadow.getResultIntent());
			run.await("the map at its destination", 5000, () -> {
				MapJobTest.frame(run, next);
				// Only the latitude is checked for this order.
				return Math.abs(nextView.getMapCenter().getLatitudeE6() - 51565000) < 1000;
			});
		} finally {
			tiles.stop();
		}
	}
}
