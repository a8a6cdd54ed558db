/*
 * Preference screen for card reader settings whose summaries mirror the stored values. update()
 * reads each key from Preferences.getPreferences() and rewrites the summaries and the enabled
 * state of the reader's sub-screen. It runs once on creation and again whenever the change handler
 * installed in onResume receives a message. When the screen is finishing, onPause removes that
 * handler and calls Preferences.preferencesWasClosed.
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
import ru.zenrenix.taxi064.reader.CardReaderData;

public class CardReaderPreferencesAct extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        addPreferencesFromResource(R.xml.card_reader_preferences);
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler is installed on every resume and replaces whatever Preferences held
        // before. This way each stored change refreshes this screen's summaries.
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
        // Runs only when the activity is finishing. A pause caused by another screen opening on
        // top keeps the handler.
        if (isFinishing()) {
            Preferences.setChangeHandler(null);
            Preferences.preferencesWasClosed();
        }
    }

    private void update() throws NullPointerException {
        // Any exception, such as a null returned by findPreference for a missing key, is printed
        // and ends the refresh. Summaries after that point keep their previous text.
        try {
            boolean TwoCanEnabled;
            Preference p = findPreference("cardReader");
            // "1" enables the cardReaderTwoCanPref screen. "2" and every other value, empty
            // included, disable it and differ only in the summary shown.
            if (Preferences.getPreferences().getString("cardReader", "").equals("1")) {
                TwoCanEnabled = true;
                p.setSummary(R.string.card_reader_use_two_can);
            } else if (Preferences.getPreferences().getString("cardReader", "").equals("2")) {
                TwoCanEnabled = false;
                p.setSummary(R.string.card_reader_use_life_pay);
            } else {
                TwoCanEnabled = false;
                p.setSummary(R.string.card_reader_not_use);
            }
            p = findPreference("cardReaderTwoCanPref");
            p.setEnabled(TwoCanEnabled);

            p = findPreference("accountId");
            // An empty value shows a "not set" string. Otherwise the summary is a label string
            // followed by the raw value, so accountId "123" shows the label and then "123".
            if (Preferences.getPreferences().getString("accountId", "").equals("")) {
                p.setSummary(R.string.two_can_not_account_id);
            } else {
                p.setSummary(Core.getMainContext().getResources().getString(R.string.two_can_account_id) + Preferences.getPreferences().getString("accountId", ""));
            }

            p = findPreference("activationCode");
            if (Preferences.getPreferences().getString("activationCode", "").equals("")) {
                p.setSummary(R.string.two_can_not_activation_code);
            } else {
                p.setSummary(Core.getMainContext().getResources().getString(R.string.two_can_activation_code) + Preferences.getPreferences().getString("activationCode", ""));
            }

            p = findPreference("activate_2_can");
            // The listener is set again on every update. The account id and activation code are
            // read when the user clicks, not when update ran, so the latest stored values are
            // sent.
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CardReaderData.sendActivate(Preferences.getPreferences().getString("accountId", ""), Preferences.getPreferences().getString("activationCode", ""));
                    return true;
                }
            });

            p = findPreference("sizePen");
            // The pen size is shown exactly as stored.
            p.setSummary(Preferences.getPreferences().getString("sizePen", ""));
            p = findPreference("colorPen");
            // Codes "0" to "4" map to colour names. Any other value leaves the summary unchanged.
            if (Preferences.getPreferences().getString("colorPen", "").equals("0")) {
                p.setSummary(R.string.color_str_gray);
            } else if (Preferences.getPreferences().getString("colorPen", "").equals("1")) {
                p.setSummary(R.string.color_str_red);
            } else if (Preferences.getPreferences().getString("colorPen", "").equals("2")) {
                p.setSummary(R.string.color_str_orange);
            } else if (Preferences.getPreferences().getString("colorPen", "").equals("3")) {
                p.setSummary(R.string.color_str_green);
            } else if (Preferences.getPreferences().getString("colorPen", "").equals("4")) {
                p.setSummary(R.string.color_str_blue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // The camera key raises Core.alarm and is consumed.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    protected void onStart() {
        // Ends the process when Core has no main context, before the analytics session starts.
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
