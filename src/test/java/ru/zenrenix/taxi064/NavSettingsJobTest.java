/*
 * Checks the map's settings screen and its long-press places. After the map is centred on a GPS
 * position, the bottom-right button opens PreferencesActivity. There the map type is switched, the
 * map position saved and the GPS settings opened, and the tiles overlay type must change once the
 * map is paused and resumed. A long press then opens LocationActivity, whose first place moves the
 * map, and reopening the map must return it to the saved position.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import ru.zenrenix.tmnavigator.overlays.YandexTilesOverlay;
import ru.zenrenix.tmnavigator.ui.LocationActivity;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.ui.PreferencesActivity;
import tiles.MapServer;

/** G4: the map's menu (PreferencesActivity): map type, save the map position, GPS settings; a long press opens LocationActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavSettingsJobTest {

	/** Clicks the settings row of this key, as a tap on it does. */
	static void tap(PreferencesActivity prefs, String key) {
		// Scans the adapter and clicks every row whose key matches, passing no view since only the
		// position is used. A key with no row does nothing.
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
	}

	@Test
	public void mapMenuAndPlaces() throws Exception {
		MapServer tiles = new MapServer(0).start();
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("tilesUrl", tiles.tilesUrl()).commit();
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			ParkMenu.choose(parks, "Навигация");
			MapActivity map = run.next(MapActivity.class);
			View[] v = MapJobTest.mapViews(map);
			MapView mapView = (MapView) v[0];

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5336);
			fix.setLongitude(46.0343);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			run.idle();
			v[3].performClick();
			run.await("the map on my location", 5000, () -> {
				MapJobTest.frame(run, map);
				return Math.abs(mapView.getMapCenter().getLatitudeE6() - 51533600) < 1000;
			});

			// The settings button is found by position: the map's parent's fourth child, then that
			// group's first child.
			ViewGroup bottomRight = (ViewGroup) ((ViewGroup) ((ViewGroup) mapView.getParent()).getChildAt(3)).getChildAt(0);
			bottomRight.getChildAt(0).performClick();
			PreferencesActivity prefs = run.next(PreferencesActivity.class);
			tap(prefs, "mapType");
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// the choice "Яндекс", as ListPreference takes it when its dialog closes (the dialog's item click does not close it here)
			ListPreference mapType = (ListPreference) prefs.findPreference("mapType");
			// The change listener is called first, and the value is set only if it accepts the
			// change. The summary must then read the chosen type.
			if (mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, "Яндекс"))
				mapType.setValue("Яндекс");
			ShadowDialog.getLatestDialog().dismiss();
			assertEquals("Яндекс", prefs.findPreference("mapType").getSummary());
			tap(prefs, "saveMapPosition");
			// RouteJobTest.toast gives the text of the latest toast.
			assertEquals("Локация сохранена", RouteJobTest.toast());
			tap(prefs, "openGPS");
			assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(run.app).getNextStartedActivity().getAction());
			// The tiles overlay is checked only after the map has gone through a pause and a
			// resume.
			new Instrumentation().callActivityOnPause(map);
			new Instrumentation().callActivityOnResume(map);
			assertTrue(mapView.getOverlayManager().getTilesOverlay() instanceof YandexTilesOverlay);

			long t = SystemClock.uptimeMillis();
			// A long press is built from a down event, more than one second of wall time while
			// run.await polls, and an up event that shares the down time.
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
			long held = System.currentTimeMillis() + 1000;
			run.await("a long press", 3000, () -> System.currentTimeMillis() > held);
			mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300, 300, 0));
			LocationActivity places = run.next(LocationActivity.class);
			assertEquals("Bitmaster", places.getListAdapter().getItem(0));
			places.getListView().performItemClick(null, 0, 0);
			ShadowActivity shadow = shadowOf(places);
			// The place's result is passed back to the map with receiveResult. The centre must
			// then be within 1000 of the latitude 56838234 in E6 units.
			shadowOf(map).receiveResult(new Intent(map, LocationActivity.class), shadow.getResultCode(), shadow.getResultIntent());
			assertEquals(56838234, mapView.getMapCenter().getLatitudeE6(), 1000);

			// The map is finished and opened again; its centre must be the position saved earlier,
			// not the place chosen afterwards.
			map.finish();
			ParkMenu.choose(parks, "Навигация");
			MapView again = (MapView) MapJobTest.mapViews(run.next(MapActivity.class))[0];
			assertEquals(51533600, again.getMapCenter().getLatitudeE6(), 1000);
		} finally {
			tiles.stop();
		}
	}
}
