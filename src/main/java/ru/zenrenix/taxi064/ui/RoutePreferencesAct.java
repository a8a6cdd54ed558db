/*
 * Shows the route export settings from R.xml.route_preferences and keeps the summaries of the two
 * export file paths in step with the stored values. update() runs once in onCreate and again
 * whenever the Preferences change handler, installed on each resume, receives a message. That
 * handler is cleared, and Preferences told the screen closed, only when the activity is finishing.
 */
package ru.zenrenix.taxi064.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

/**
 * Окно настроек
 *
 */
public class RoutePreferencesAct extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		addPreferencesFromResource(R.xml.route_preferences);

		update();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Preferences.setChangeHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				update();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isFinishing()) {
			Preferences.setChangeHandler(null);
			Preferences.preferencesWasClosed();
		}
	}

	/**
	 * Each summary shows the stored path, or the listed default when the key is unset. Both keys
	 * must exist in route_preferences, since findPreference results are used without a check.
	 */
	private void update() {
		Preference p = findPreference("exportNavitelFile");
		p.setSummary(Preferences.getPreferences().getString("exportNavitelFile", "/sdcard/NavitelContent/Routes/TMRoute.rte"));
		p = findPreference("exportCityGuideFile");
		p.setSummary(Preferences.getPreferences().getString("exportCityGuideFile", "/sdcard/CityGuide/routes.dat"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// The process exits if Core has no main context. Otherwise an analytics session runs from
		// here until onStop.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
