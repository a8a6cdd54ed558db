/*
 * Checks the navigation map opened from the park list against a local tile server. frame draws the
 * window into a bitmap so that the map requests its tiles, and tileShare measures how much of a
 * frame shows the server's colour for a zoom level. endZoom completes a zoom animation, and
 * mapViews finds the map and its three buttons by position. The test uses them to check the
 * overlays, the zoom buttons, dragging, centring on a GPS position and that the tiles there are
 * drawn.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import tiles.MapServer;

/** G1: the park list's menu "Навигация" opens the map: stand-in tiles, my location, zoom, target, scale bar, compass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapJobTest {

	/** The screen drawn once, as the display does: the map asks for the tiles it shows. */
	static Bitmap frame(DriverApp run, Activity a) {
		// The 720 x 1280 size matches the configured w360dp-h640dp at xhdpi, which is 2 px per dp.
		// Running pending work afterwards lets the tile loads that the draw started go on.
		Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		a.getWindow().getDecorView().draw(new Canvas(frame));
		run.idle();
		return frame;
	}

	/** The share of a frame's pixels (every 8th row and column) in the stand-in's tile colour of this zoom level. */
	static double tileShare(Bitmap frame, int zoom) {
		int n = 0;
		// Only every 8th row and column is sampled, so each hit stands for an 8 x 8 block. For
		// example, 12000 hits on 720 x 1280 give 12000 * 64 / 921600 ≈ 0.83. The colour is
		// compared without its alpha byte.
		for (int y = 0; y < frame.getHeight(); y += 8)
			for (int x = 0; x < frame.getWidth(); x += 8)
				if ((frame.getPixel(x, y) & 0xFFFFFF) == MapServer.colour(zoom)) n++;
		return n * 64.0 / (frame.getWidth() * frame.getHeight());
	}

	/** Robolectric plays a view's animation by itself and never calls the view's onAnimationEnd, as the display's draw does: done here. */
	static void endZoom(DriverApp run, MapView mapView) {
		run.idle();
		ReflectionHelpers.callInstanceMethod(mapView, "onAnimationEnd");
	}

	/** [the MapView, zoom in, zoom out, target] of the map screen */
	static View[] mapViews(MapActivity map) {
		// The indexes follow the screen's layout. The content root's first child is the map, and
		// its second child holds a group whose first three children are zoom in, zoom out and
		// target.
		ViewGroup root = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup right = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		return new View[] {root.getChildAt(0), right.getChildAt(0), right.getChildAt(1), right.getChildAt(2)};
	}

	@Test
	public void mapFromTheParkMenu() throws Exception {
		// Port 0 lets the tile server take any free port. Its URL is put into the tilesUrl
		// preference before launch, so the map loads from it.
		MapServer tiles = new MapServer(0).start();
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("tilesUrl", tiles.tilesUrl()).commit();
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			ParkMenu.choose(parks, "Навигация");
			MapActivity map = run.next(MapActivity.class);
			View[] v = mapViews(map);
			MapView mapView = (MapView) v[0];
			frame(run, map);
			// Six tile requests show that the first drawn frame made the map ask the server.
			run.await("tiles from the stand-in", 10000, () -> tiles.getTileRequests() >= 6);

			MyLocationOverlay me = null;
			boolean scaleBar = false;
			for (Overlay o : mapView.getOverlays()) {
				if (o instanceof MyLocationOverlay) me = (MyLocationOverlay) o;
				// The scale bar counts only if it is enabled. The location overlay is kept for the
				// check below, which throws a NullPointerException if there is none.
				scaleBar |= o instanceof ScaleBarOverlay && o.isEnabled();
			}
			assertTrue(scaleBar);
			assertTrue(me.isMyLocationEnabled() && me.isCompassEnabled());

			int zoom = mapView.getZoomLevel();
			v[1].performClick();
			endZoom(run, mapView);
			// One click in and one click out must bring the map back to its first zoom level.
			assertEquals(zoom + 1, mapView.getZoomLevel());
			v[2].performClick();
			endZoom(run, mapView);
			assertEquals(zoom, mapView.getZoomLevel());

			// a finger drags the map
			int lat = mapView.getMapCenter().getLatitudeE6();
			long t = SystemClock.uptimeMillis();
			// Five events 20 ms apart: a down at (300,300), three moves and an up at (460,460),
			// each step 40 px on both axes. The latitude at the centre must then differ.
			for (int i = 0; i <= 4; i++)
				mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
						: i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 300 + 40 * i, 300 + 40 * i, 0));
			run.idle();
			assertNotEquals(lat, mapView.getMapCenter().getLatitudeE6());

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5336);
			fix.setLongitude(46.0343);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			// The position is injected through the shadow LocationManager. After the target click
			// the map must centre within 1000 of 51533600, which is 51.5336 in E6 units, and a
			// frame is redrawn on each poll.
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			run.idle();
			v[3].performClick();
			run.await("the map on my location", 5000, () -> {
				frame(run, map);
				return Math.abs(mapView.getMapCenter().getLatitudeE6() - 51533600) < 1000;
			});
			// Once the map is centred, the target button hides.
			assertEquals(View.INVISIBLE, v[3].getVisibility());
			// The request count is taken after centring, so six more requests show that the new
			// area was fetched.
			int asked = tiles.getTileRequests();
			run.await("the tiles there", 10000, () -> tiles.getTileRequests() >= asked + 6);
			// all the screen's tiles in the stand-in's colour of this zoom (the rest: their marks and edges, the buttons), none left loading
			run.await("them drawn", 5000, () -> tileShare(frame(run, map), mapView.getZoomLevel()) > 0.8);
			StartApp.save(map, new File("target/screenshots/map.png"));
		} finally {
			// The tile server is stopped in finally, so it is released even when an assertion
			// fails.
			tiles.stop();
		}
	}
}
