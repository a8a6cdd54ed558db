/*
 * Alarm countdown screen that registers itself with Core, shows Core's alarm counter and plays an
 * alert. The alarm is sent either by the Declare button or by update() once the counter is at or
 * below zero; both paths stop the counter first. Cancel only closes the screen. Back is swallowed,
 * and Core's reference to this screen is cleared only when it is really finishing.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.LoadingDialog;
import ru.zenrenix.taxi064.Network;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.SoundManager;

public class AlarmAct extends Activity {
	private Context			context;

	@Override
	public void onCreate(Bundle icicle) {

		// The theme is set before super.onCreate so that the inflated views use it.
		setTheme(Preferences.getTheme());

        super.onCreate(icicle);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.alarm);

		context = this;

		// отметка об открытии активити
		Core.setAlarmAct(this);

		// Runs the zero check at once, so a counter already at 0 or below sends the alarm and
		// closes the screen straight away.
		update();

		// **********************Кнопка 'Тревога' в активити с кнопкой
		// 'Тревога'************************************************
		Button declareBtn = (Button) findViewById(R.id.declareBtn);
		declareBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// закрытие окна и сброс счётчика системной кнопки
				Core.stopAlarmCounter();

				Network.getInstance().sendAlarm();

				finish();
			}

		});

		// **********************Кнопка 'Отмена' в активити с кнопкой
		// 'Тревога'************************************************
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// When the activity is recreated, an alarm loading dialog that is still showing is rebound
		// to the new activity context.
		if (icicle != null)
		{
			if (LoadingDialog.getInstance(LoadingDialog.ID_ALARM).isShowing())
        	{
				LoadingDialog.getInstance(LoadingDialog.ID_ALARM).replaceContext(context);
        	}
		}
	
		SoundManager.playAlert();
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Only a real finish clears the Core reference. A pause that is not a finish leaves it
		// set.
		if (isFinishing())
		{
			Core.setAlarmAct(null);
		}
    }
	
	@Override
    protected void onResume() {
		super.onResume();		
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// кнопка назад игнорируется
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void update() {
		((TextView) findViewById(R.id.timerText)).setText(Core.getAlarmCounter() + "");

		if (Core.getAlarmCounter() <= 0) {
			// закрытие окна и отправка тревоги
			Core.stopAlarmCounter();

			Network.getInstance().sendAlarm();
			finish();
		}
	}

    @Override
    protected void onStart() {

		// Without a main context, the process exits instead of showing the screen.
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();

		FlurryAgent.onStartSession(this, "");
	}

    @Override
    protected void onStop() {
    	// The alert sound stops whenever the screen leaves view, including after Cancel.
    	SoundManager.stopEvent();
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
