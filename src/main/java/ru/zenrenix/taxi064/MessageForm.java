/*
 * Shows a message passed in the launching intent and, when asked, counts down and closes itself.
 * onCreate reads the text, timer flag, start time and delay from the extras. timerHandler then
 * ticks once a second, redrawing the close text from the shared timer field and decrementing it
 * until the activity finishes. onStart quits the whole process if Core has no main context.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class MessageForm extends Activity
{
	private Activity activity;
	/**
	 * Seconds left in the countdown; replaced by the delay extra, which defaults to 5 when absent,
	 * and decremented by timerHandler.
	 */
	private int timer = 5;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Не засыпать
		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.messageform);
		activity = this;

		TextView tv = (TextView)findViewById(R.id.messageText);
		Bundle extras = getIntent().getExtras();
		boolean useTimer = false;
		long time = 0;
		if (extras != null) {
			tv.setText(extras.getString(getString(R.string.msgf_text)));
			useTimer = extras.getBoolean(getString(R.string.msgf_timer), false);
			time = extras.getLong(getString(R.string.msgf_time), 0);
			timer = extras.getInt(getString(R.string.msgf_delay), 5);
		}

		TextView tvClose = (TextView)findViewById(R.id.closeText);
		if (useTimer) {
			// Отображаем текст о закрытии, запускаем таймер, обновляем содержимое
			timerHandler.sendEmptyMessageDelayed(0, 1000);
			updateTimerText();
			// Кроме того, проверяем на время нажатия. Если дольше 5 сек, то закрываем сразу.
			if ((time != 0) && ((System.currentTimeMillis() - time) > (5*1000))) {
				// The age check uses a fixed five seconds, independent of the delay extra, and a
				// time of zero skips it.
				finish();
			}
		} else {
			tvClose.setVisibility(View.GONE);
		}
	}

	private void updateTimerText()
	{
		TextView tv = (TextView)findViewById(R.id.closeText);
		tv.setText(getString(R.string.msgf_so) + timer + getString(R.string.msgf_sc));
	}

	/**
	 * Each tick shows timer before decrementing it. With delay 5 the text reads 5 at open and
	 * again at the first tick, then 4, 3, 2, 1 and 0, and the activity finishes on the sixth tick,
	 * about six seconds after opening.
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			 updateTimerText();
			 timer--;
			 if (timer >= 0) {
					sendEmptyMessageDelayed(0, 1000);
			 } else {
					activity.finish();
			 }
		}
	};

	protected void onStart()
	{
		// Если core вдруг остановился, то вывалимся.
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();

		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
}
