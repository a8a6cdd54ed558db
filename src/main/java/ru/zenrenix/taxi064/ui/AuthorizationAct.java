/*
 * Login screen that prefills the saved login. OK stores the entered login and password in
 * Preferences, closes the screen and asks Core to start and load the app, but it warns and stays
 * open if either field is empty. Close and the Back key both finish and close the whole
 * application. The Settings button and the Menu key open PreferencesAct with an "auth" extra.
 * onStart exits the process when Core has no main context.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class AuthorizationAct extends Activity {

	/**
	 * These fields are static, so they refer to the views of the most recently created instance
	 * and outlive it.
	 */
	private static EditText	idEdit;
	private static EditText	passwordEdit;

	private static Button	btnOk;
	private static Button	btnClose;
	private static Button	btnSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.authorization);

		idEdit = (EditText) findViewById(R.id.editId);
		idEdit.setText(Preferences.getLogin());
		// The password field always starts empty; only the login is restored.
		passwordEdit = (EditText) findViewById(R.id.editPassword);

		// ************************** auth button(s) **********************************
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A whitespace-only entry is not equal to "" and passes this check.
				if (idEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
					Core.showToast(R.string.warn_not_param);
				}
				else {
					Preferences.setLogin(idEdit.getText().toString());
					Preferences.setPassword(passwordEdit.getText().toString());

					// finish() only schedules the close, so startAndLoadApp still runs right after
					// it.
					finish();
					Core.startAndLoadApp();
				}
			}
		});

		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
				Core.closeApplication();
			}
		});

		btnSetting = (Button) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showSetting();
			}
		});

	}

	public void showSetting() {
		Intent i = new Intent(this, PreferencesAct.class);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Marks the launch with an "auth" extra set to true.
		i.putExtra("auth", true);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// Back is handled like Close, so it quits the application rather than returning to an
		// earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Core.closeApplication();
			res = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {

			showSetting();
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

    @Override
    protected void onStart() {

		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();

		FlurryAgent.onStartSession(this, "");
	}
}
