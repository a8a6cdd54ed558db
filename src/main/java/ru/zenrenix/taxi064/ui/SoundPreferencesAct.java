/*
 * Preference screen for the app's sound settings, loaded from the sound_preferences XML. update()
 * writes each sound key's stored value into its preference summary, and a change handler
 * registered with Preferences while the screen is resumed calls update() again. A SoundPreference
 * that opens a file browser registers itself through setWaiterBrowseFile, and onActivityResult
 * passes the returned file name back to it. When the screen finishes, the handler is removed and
 * Preferences is told the screen has closed.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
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
import ru.zenrenix.taxi064.SoundPreference;

public class SoundPreferencesAct extends PreferenceActivity {

	/**
	 * The preference waiting for a file-browser result; it stays null until setWaiterBrowseFile is
	 * called.
	 */
	private SoundPreference waiterBrowseFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		addPreferencesFromResource(R.xml.sound_preferences);

		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new handler is installed on every resume, so changes to preferences made elsewhere
		// refresh the summaries while this screen is visible.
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
		// Only a finishing screen drops the handler and reports the close; a pause that does not
		// finish leaves both in place.
		if (isFinishing()) {
			Preferences.setChangeHandler(null);
			Preferences.preferencesWasClosed();
		}
	}

	private void update() {
		// For each of the five sound keys, a non-empty stored string is shown as the summary as it
		// is, and an empty or missing one shows the default-sound text. Each key must exist in the
		// XML, since findPreference's result is used without a check.
		Preference p = findPreference("messageSound");
		if (!Preferences.getPreferences().getString("messageSound", "").equals(""))
			p.setSummary("" + Preferences.getPreferences().getString("messageSound", ""));
		else
			p.setSummary(R.string.pref_sound_defaut);

		p = findPreference("orderSound");
		if (!Preferences.getPreferences().getString("orderSound", "").equals(""))
			p.setSummary("" + Preferences.getPreferences().getString("orderSound", ""));
		else
			p.setSummary(R.string.pref_sound_defaut);

		p = findPreference("freeOrderSound");
		if (!Preferences.getPreferences().getString("freeOrderSound", "").equals(""))
			p.setSummary("" + Preferences.getPreferences().getString("freeOrderSound", ""));
		else
			p.setSummary(R.string.pref_sound_defaut);

		p = findPreference("refuseSound");
		if (!Preferences.getPreferences().getString("refuseSound", "").equals(""))
			p.setSummary("" + Preferences.getPreferences().getString("refuseSound", ""));
		else
			p.setSummary(R.string.pref_sound_defaut);

		p = findPreference("intMessageSound");
		if (!Preferences.getPreferences().getString("intMessageSound", "").equals(""))
			p.setSummary("" + Preferences.getPreferences().getString("intMessageSound", ""));
		else
			p.setSummary(R.string.pref_sound_defaut);

		// The test is reversed here: an empty soundAlert shows the "no sound" text, and any other
		// value is shown as it is.
		p = findPreference("soundAlert");
		if (Preferences.getPreferences().getString("soundAlert", "").equals(""))
			p.setSummary(R.string.pref_sound_not);
		else
			p.setSummary(Preferences.getPreferences().getString("soundAlert", ""));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The file is passed on only on RESULT_OK and only if a preference has registered; the
		// name comes from the "file" extra.
		if (resultCode == Activity.RESULT_OK && waiterBrowseFile != null) {
			waiterBrowseFile.setFile(data.getStringExtra("file"));
		}
	}

	public void setWaiterBrowseFile(SoundPreference sp) {
		waiterBrowseFile = sp;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStart() {
		// Ends the process if Core has no main context, before super.onStart.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
