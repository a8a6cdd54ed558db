/*
 * Checks the first start with no stored settings. Clearing the default shared preferences makes
 * the app open PreferencesAct instead of logging in. Once the connection fields are typed and the
 * settings screen is finished and torn down, the app must log in and load three parks.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxi064.ui.PreferencesAct;

/** A2: with empty connection settings the settings open; closing them connects with what was entered. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {

	@Test
	public void emptySettingsOpenPreferencesThenConnect() throws Exception {
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().clear().commit();
			run.launch();
			run.next(ParkListAct.class);
			// The intent the app started is reused to build the settings activity, so the activity
			// gets the same extras the app sent.
			Intent open = shadowOf(run.app).getNextStartedActivity();
			assertEquals(PreferencesAct.class.getName(), open.getComponent().getClassName());
			// The one-second wait shows that no login is tried while the settings are empty.
			Thread.sleep(1000);
			assertEquals(0, run.server.getLogins());

			ActivityController<PreferencesAct> settings = Robolectric.buildActivity(PreferencesAct.class, open).setup();
			type(settings.get(), "address", "127.0.0.1");
			type(settings.get(), "port", String.valueOf(run.server.getPort()));
			type(settings.get(), "login", DriverApp.LOGIN);
			type(settings.get(), "password", DriverApp.PASSWORD);
			// The settings activity is finished and then driven through pause, stop and destroy.
			// The login must follow within 10 s.
			settings.get().finish();
			settings.pause().stop().destroy();
			assertTrue(run.server.awaitLogin(0, 10000));
			run.await("the parks", 10000, () -> Core.getSuccessAuth() && Core.getParkingList().size() == 3);
		}
	}

	/**
	 * Sets a value through the EditTextPreference found by key, which stores it in the
	 * preferences. A key with no preference gives a NullPointerException.
	 */
	@SuppressWarnings("deprecation")
	private static void type(PreferencesAct settings, String key, String value) {
		((EditTextPreference) settings.findPreference(key)).setText(value);
	}
}
