/*
 * Shows one news item whose header and body come from the "head" and "body" intent extras put by
 * NewsListAct. The camera key triggers Core.alarm, and the process exits on start if Core has no
 * main context.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class NewsAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.news);

		// An extra that is missing yields null for that text view.
		if (getIntent() != null) {
			String head = getIntent().getStringExtra("head");
			((TextView) findViewById(R.id.headTxt)).setText(head);

			String body = getIntent().getStringExtra("body");
			((TextView) findViewById(R.id.bodyTxt)).setText(body);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	@Override
	protected void onStart() {
		// Ends the process when Core holds no main context.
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
