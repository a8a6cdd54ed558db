/*
 * Builds one radio button per park and pre-fills the last park and the remaining minutes from
 * Core. On OK it stores the chosen park and an absolute release time in Core, then asks Network to
 * send them.
 */
package ru.zenrenix.taxi064;

import java.util.List;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;

/**
 * "Освобожусь": the driver on a trip tells the dispatcher at which park and in how many minutes
 * he becomes free (uni 95, Network.sendDriverReleaseParkAndTime). Opened from the order screen
 * (OrderViewAct, view=5) when the server allows it (uni 94).
 */
public class DriverReleaseTimeAct extends Activity
{
	private RadioGroup parksLayout;
	private EditText timeEditText;

	@Override
	public void onCreate(Bundle icicle)
	{
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.driver_release_time);
		parksLayout = (RadioGroup) findViewById(R.id.parksLayout);
		timeEditText = (EditText) findViewById(R.id.timeEditText);

		// One choice per park; the radio id is the park id. The last sent (or received) park is
		// checked.
		List<ParkingItem> parks = Core.getParkingList();
		// Each radio id is the park id, so the checked id read on OK is the park id itself.
		for(int i = 0; i < parks.size(); i++)
		{
			RadioButton rb = new RadioButton(this);
			rb.setId(parks.get(i).id);
			rb.setText(parks.get(i).name);
			parksLayout.addView(rb);
		}
		// A stored park id of zero or less means no park was chosen, so nothing is pre-checked.
		if(Core.getDriverReleaseParkId() > 0)
			parksLayout.check(Core.getDriverReleaseParkId());

		// The remaining time is rounded up to whole minutes: 61000 ms left gives (61000 + 59999) /
		// 60000 = 2. A deadline already passed leaves the field empty.
		long left = Core.getDriverReleaseTime() - System.currentTimeMillis();
		if(left > 0)
			timeEditText.setText("" + ((left + 59999) / 60000));

		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int parkId = parksLayout.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, so this rejects a
				// missing choice.
				if(parkId <= 0)
				{
					Core.showToast(R.string.warn_need_park_id);
					return;
				}
				int minutes;
				try
				{
					// Empty or non-numeric text throws NumberFormatException and is reported
					// instead of sent.
					minutes = Integer.parseInt(timeEditText.getText().toString());
				}
				catch(NumberFormatException e)
				{
					Core.showToast(R.string.warn_need_time);
					return;
				}
				// The deadline is absolute: 15 minutes gives now + 900000 ms, and the long factor
				// keeps large minute counts from overflowing int. The send takes no arguments, so
				// the values are stored before it.
				Core.setReleaseParkIdAndTime(parkId, System.currentTimeMillis() + minutes * 60000L);
				Network.getInstance().sendDriverReleaseParkAndTime();
				finish();
			}
		});

		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The camera key raises the alarm from this screen too.
		if(keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			Core.alarm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		// With no main context in Core the process exits instead of showing this screen.
		if(Core.getMainContext() == null)
			System.exit(0);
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
