/*
 * Runs the map of order 501 against a local MapServer for tiles and routes and checks drawing and
 * caching. A failed request shows only an error toast. A full route is fetched once, drawn, stored
 * by RouteStorage and then served again without a new request. A route from the GPS position is
 * fetched for each new fix. MapServer.getRouteRequests counts the requests, which tells cached
 * answers from fetched ones. The static helpers are package-visible.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import ru.zenrenix.tmnavigator.routing.RoutePath;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.ui.RouteInfoActivity;
import ru.zenrenix.tmnavigator.utils.RouteStorage;
import tiles.MapServer;

/** G3: the full route and the route from my location from the routing stand-in, drawn on the map and cached per order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteJobTest {

	/** The route button, then the choice in RouteInfoActivity (R.id.route_full / route_to_startpoint) handed back to the map. */
	static void route(DriverApp run, MapActivity map, int choice) throws InterruptedException {
		// Gives the map about 300 ms of wall time, polled through run.await, before the click.
		long look = System.currentTimeMillis() + 300;
		run.await("a look", 2000, () -> System.currentTimeMillis() > look);
		// The route button is found by position: the fourth child of the content's root view, then
		// two levels of first children. A layout change that moves it breaks this path.
		ViewGroup root = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) ((ViewGroup) root.getChildAt(3)).getChildAt(0)).getChildAt(0).performClick();
		RouteInfoActivity info = run.next(RouteInfoActivity.class);
		info.findViewById(choice).performClick();
		ShadowActivity shadow = shadowOf(info);
		// The shadow hands the map the result code and intent RouteInfoActivity set, so the map
		// handles the choice.
		shadowOf(map).receiveResult(new Intent(map, RouteInfoActivity.class), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** A GPS fix there, then the route from my location. */
	static void routeFrom(DriverApp run, MapActivity map, Location fix) throws InterruptedException {
		// The fix is stamped with the current time before it is simulated. The toast is reset so
		// the next await sees only the new route's toast.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowToast.reset();
		route(run, map, R.id.route_to_startpoint);
	}

	/** The text of the app's latest toast (Core.showToast shows it in its own view). */
	static String toast() {
		// Returns null when no toast was shown, so callers write "...".equals(toast()).
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Counts points of the last RoutePath in the overlay list, 0 when there is none; a later
	 * RoutePath replaces an earlier one's count.
	 */
	static int drawnPoints(MapView mapView) {
		int n = 0;
		for (Overlay o : mapView.getOverlays())
			if (o instanceof RoutePath) n = ((RoutePath) o).getNumberOfPoints();
		return n;
	}

	@Test
	public void routesDrawnAndCached() throws Exception {
		MapServer routes = new MapServer(0).start();
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("routesUrl", routes.routesUrl())
					.putString("tilesUrl", routes.tilesUrl()).commit();
			MapActivity map = OrderPointsJobTest.mapOfTheOrder(run);
			MapView mapView = (MapView) MapJobTest.mapViews(map)[0];

			// the routing service out of reach: the failure alone is told
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("routesUrl", "http://127.0.0.1:1/").commit();
			route(run, map, R.id.route_full);
			run.await("the failure", 10000, () -> "Ошибка запроса маршрута".equals(toast()));
			// After the failure toast the test waits 500 ms more, and the toast must still be the
			// failure, so no success toast followed.
			long after = System.currentTimeMillis() + 500;
			run.await("a while", 2000, () -> System.currentTimeMillis() > after);
			assertEquals("Ошибка запроса маршрута", toast());
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("routesUrl", routes.routesUrl()).commit();

			route(run, map, R.id.route_full);
			run.await("the full route", 10000, () -> "Маршрут построен".equals(toast()));
			assertEquals(1, routes.getRouteRequests());
			// A full route has 2 * ROUTE_STEPS + 1 points, drawn and stored alike; ROUTE_STEPS =
			// 10 would give 21.
			assertEquals(2 * MapServer.ROUTE_STEPS + 1, drawnPoints(mapView));
			assertEquals(2 * MapServer.ROUTE_STEPS + 1, new RouteStorage(run.app).loadRouteById(501).size());
			// Each poll draws a frame. The centre's latitude must come within 1000 E6 units
			// (0.001°) of 51.5336.
			run.await("the map at the pickup point", 5000, () -> {
				MapJobTest.frame(run, map);
				return Math.abs(mapView.getMapCenter().getLatitudeE6() - 51533600) < 1000;
			});
			StartApp.save(map, new File("target/screenshots/map-route.png"));

			ShadowToast.reset();
			// The request count stays at 1, so this second full route came without asking the
			// server.
			route(run, map, R.id.route_full);
			run.await("the cached route", 5000, () -> "Маршрут построен".equals(toast()));
			assertEquals(1, routes.getRouteRequests());
			assertEquals(2 * MapServer.ROUTE_STEPS + 1, drawnPoints(mapView));

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.52);
			fix.setLongitude(46.05);
			fix.setAccuracy(5);
			routeFrom(run, map, fix);
			run.await("the route from my location", 10000, () -> "Маршрут построен".equals(toast()));
			assertEquals(2, routes.getRouteRequests());
			// A route from my location has ROUTE_STEPS + 1 points and is stored apart from the
			// full route.
			assertEquals(MapServer.ROUTE_STEPS + 1, drawnPoints(mapView));
			assertEquals(MapServer.ROUTE_STEPS + 1, new RouteStorage(run.app).loadRouteStartById(501).size());

			// the driver moves on: a new route from there
			fix.setLatitude(51.525);
			// Moving the fix 0.005° north makes the app ask again, and the count reaches 3.
			routeFrom(run, map, fix);
			run.await("the route from there", 10000, () -> "Маршрут построен".equals(toast()));
			assertEquals(3, routes.getRouteRequests());
		} finally {
			routes.stop();
		}
	}
}
