/*
 * Shows the device preference screen from device_preferences, applying the app theme, music-stream
 * volume keys and the optional keep-screen-on flag. It installs no change handler of its own. On
 * finishing it still clears the handler held by Preferences and reports the close, and the camera
 * key raises Core.alarm.
 */
package ru.zenrenix.taxi064.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class DevicePreferencesAct extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        addPreferencesFromResource(R.xml.device_preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is finishing, so a temporary pause leaves the shared
        // Preferences state untouched.
        if (isFinishing()) {
            Preferences.setChangeHandler(null);
            Preferences.preferencesWasClosed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    protected void onStart() {
        // Ends the process when Core has no main context, before super.onStart and the analytics
        // session.
        if (Core.getMainContext() == null) {
            System.exit(0);
        }
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
