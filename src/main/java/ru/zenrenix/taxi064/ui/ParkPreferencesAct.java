/*
 * Shows a settings screen for the park grid's row and column counts in portrait and landscape,
 * with each preference's summary showing its current value. The app theme and the keep-screen-on
 * flag are applied before the screen content loads. While the screen is resumed, it registers a
 * handler with Preferences, and any message to that handler refreshes the summaries. Once the
 * activity is finishing, it clears that handler and tells Preferences the screen was closed. The
 * camera key raises Core.alarm(), and start and stop open and close an analytics session.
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
import ru.zenrenix.taxi064.utils.Utils;

public class ParkPreferencesAct extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window is built with it.
		setTheme( Preferences.getTheme() );
		
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if ( Preferences.getNoScreenTimeout() ) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
    	addPreferencesFromResource(R.xml.park_preferences);
    	
    	update();
	}  

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume installs a fresh handler. The message content is ignored, and any message
		// only reruns update().
		Preferences.setChangeHandler(new Handler(){
			public void handleMessage(Message msg) {
				update();
			}
		});
	}

    @Override
    protected void onPause() 
    {
        super.onPause();
        // A pause that does not finish the activity, such as another screen covering it, keeps the
        // handler in place.
        if (isFinishing()) 
        {
            Preferences.setChangeHandler(null);
            Preferences.preferencesWasClosed();
        } 
    }

	private void update() 
    {
		Preference p = findPreference("portParkRows");
		// Each summary is the stored string passed through Utils.str2Int with a per-key second
		// argument: 4 rows and 2 columns for portrait, 3 and 3 for landscape. A missing key
		// reaches str2Int as an empty string.
		p.setSummary(""+Utils.str2Int(Preferences.getPreferences().getString("portParkRows", ""), 4));

		p = findPreference("portParkCols");
		p.setSummary(""+Utils.str2Int(Preferences.getPreferences().getString("portParkCols", ""), 2));

		p = findPreference("landParkRows");
		p.setSummary(""+Utils.str2Int(Preferences.getPreferences().getString("landParkRows", ""), 3));

		p = findPreference("landParkCols");
		p.setSummary(""+Utils.str2Int(Preferences.getPreferences().getString("landParkCols", ""), 3));		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			Core.alarm();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	@Override
	protected void onStart() 
	{
		// Without a main context in Core, the process exits before the activity starts.
		if( Core.getMainContext() == null ) System.exit(0); 

		super.onStart(); 
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}
	 
	@Override
	protected void onStop() 
	{ 
		super.onStop();
		FlurryAgent.onEndSession(this); 
	}
}
