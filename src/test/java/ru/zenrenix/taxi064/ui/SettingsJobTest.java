/*
 * Walks the settings flow in a running DriverApp. It opens Настройки from the park list's menu
 * panel, sets the portrait park grid to 1×1, picks item 1 for both theme and font, and checks that
 * each sub-screen gets the night-large style. It then leaves the settings and checks that a newly
 * built park list has that style and a ViewFlipper with 3 pages instead of 1. The open, edit and
 * choose helpers drive preferences through their own dialogs. The two find overloads walk a view
 * tree depth first, and the text one is also used by the sound and update tests.
 */
package ru.zenrenix.taxi064.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DriverApp;
import ru.zenrenix.taxi064.ParkListAct;
import ru.zenrenix.taxi064.R;

/** F1: settings from the park list's menu; the grid size and the theme/font reach the screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Test
	public void settingsChangeGridAndTheme() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			// Waits for shift and parks, so the page count below reflects the loaded park list.
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			// With the default grid the parks fit on one page.
			assertEquals(1, find(parks.getWindow().getDecorView(), ViewFlipper.class).getChildCount());

			parks.findViewById(R.id.moreBtn).performClick();
			((View) find(parks.findViewById(R.id.menuPanel), "Настройки").getParent()).performClick();
			PreferencesAct prefs = run.next(PreferencesAct.class);

			ParkPreferencesAct parkPrefs = open(run, prefs, "parks", ParkPreferencesAct.class);
			edit(parkPrefs, "portParkRows", "1");
			edit(parkPrefs, "portParkCols", "1");
			// Lets queued work run so the summary shows the value that was just saved.
			run.idle();
			assertEquals("1", parkPrefs.findPreference("portParkCols").getSummary());

			choose(prefs, "theme", 1);
			choose(prefs, "font", 1);
			run.idle();
			String[] keys = {"sound", "device", "exportRoute", "cardReader"};
			Class<?>[] screens = {SoundPreferencesAct.class, DevicePreferencesAct.class, RoutePreferencesAct.class,
					CardReaderPreferencesAct.class};
			for (int i = 0; i < keys.length; i++) {
				PreferenceActivity opened = open(run, prefs, keys[i], screens[i].asSubclass(PreferenceActivity.class));
				// Each sub-screen opened after the choice must carry the style for theme item 1
				// with font item 1.
				assertEquals((Integer) R.style.Theme_Night_Large, shadowOf(opened).callGetThemeResId());
			}

			// Leaving the settings reconnects; the park screen, made anew (as on a turn of the device), has them.
			int logins = run.server.getLogins();
			// Pause is driven by hand after finish so the settings screen's pause handling runs,
			// which starts the reconnect.
			prefs.finish();
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(prefs);
			// Waits for a login count above the one before, plus shift and park list, so the new
			// screen is built on fresh data.
			run.await("the new login", 15000, () -> run.server.getLogins() > logins && Core.getOnShift() && !Core.getParkingList().isEmpty());
			parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
			assertEquals((Integer) R.style.Theme_Night_Large, shadowOf(parks).callGetThemeResId());
			// Three pages now, against one before the grid was shrunk to 1×1.
			assertEquals(3, find(parks.getWindow().getDecorView(), ViewFlipper.class).getChildCount());
		}
	}

	/**
	 * Clicks the preference on the main settings screen and expects the next activity to be of the
	 * given type; on failure the key is named.
	 */
	private static <T extends PreferenceActivity> T open(DriverApp run, PreferencesAct prefs, String key, Class<T> cls) {
		Preference p = prefs.findPreference(key);
		p.performClick(prefs.getPreferenceScreen());
		T screen = run.next(cls);
		assertNotNull(key, screen);
		return screen;
	}

	private static void edit(PreferenceActivity act, String key, String value) {
		EditTextPreference p = (EditTextPreference) act.findPreference(key);
		p.performClick(act.getPreferenceScreen());
		// The value is typed into the dialog's EditText and saved by pressing its positive button,
		// as a user would.
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Picks the list item at this index through the dialog's shadow.
	 */
	private static void choose(PreferenceActivity act, String key, int item) {
		ListPreference p = (ListPreference) act.findPreference(key);
		p.performClick(act.getPreferenceScreen());
		shadowOf((AlertDialog) p.getDialog()).clickOnItem(item);
		// The item's click posts the dismiss to the dialog's window, which Robolectric leaves unattached.
		p.getDialog().dismiss();
	}

	/**
	 * Depth first, returns the first TextView whose whole text equals the given text, or null; the
	 * loop's instanceof test stops it at leaves.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Returns v itself or the first descendant of the type in depth-first order, or null if there
	 * is none.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), cls);
			if (f != null)
				return f;
		}
		return null;
	}
}
