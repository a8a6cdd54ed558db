/*
 * Settings screen loaded from nav_preferences. The mapType summary shows the chosen map type.
 * saveMapPosition writes the latitude, longitude and zoom from the "lat_lon" extra to NavDB, and
 * openGPS opens the system location settings. The screen finishes when paused.
 */
package ru.zenrenix.tmnavigator.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.tmnavigator.misc.NavDB;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	private ArrayList<Integer> mExtraList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.nav_preferences);

        ListPreference mapType = (ListPreference) findPreference("mapType");
        // The first summary is the entry label; after a change, onPreferenceChange shows the raw
        // new value instead.
        mapType.setSummary(mapType.getEntry());
        mapType.setOnPreferenceChangeListener(this);
        
        Intent extra = getIntent();
        mExtraList = new ArrayList<Integer>();
        // Read below as latitude, longitude and zoom at indices 0, 1 and 2.
        mExtraList = extra.getIntegerArrayListExtra("lat_lon");
        
        Preference saveMapPoint = findPreference("saveMapPosition");
        saveMapPoint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	NavDB db = new NavDB(PreferencesActivity.this);
            	db.saveDefaultLat(mExtraList.get(0));
				db.saveDefaultLon(mExtraList.get(1));
				db.saveDefZoom(mExtraList.get(2));
				
				Core.showToast("Локация сохранена");
            	
            	return true;
            }
        });
        
        Preference openGPS = findPreference("openGPS");
        openGPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	try {
                    // If no activity handles the location settings action, the exception is caught
                    // and the tap does nothing.
                    startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                } catch (ActivityNotFoundException e) {
                	e.printStackTrace();
                }                            	
            	
            	return true;
            }
        });
    }

    /**
     * Only mapType registers this listener; returning true lets the new value be stored.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary((CharSequence) newValue);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
