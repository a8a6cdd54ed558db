/*
 * Screen that shows the tariff text of one order, identified by the "orderid" intent extra and
 * looked up through Core. It registers itself with Core on create, raises the alarm on the camera
 * key, and exits the process on start if Core has no main context.
 */
package ru.zenrenix.taxi064;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class MarketTariffAct extends Activity
{

	private OrderListItem thisOrder;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if(Preferences.getNoScreenTimeout())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Core.setMarketTariffViewActivity(this);
		setContentView(R.layout.order_market);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// A missing extra reads as 0, which passes the >= 0 check and is looked up like any
			// other id; the text is filled in only when extras exist.
			Integer orderid = extras.getInt("orderid", 0);
			if(orderid >= 0)
				thisOrder = Core.getOrderFromId(orderid);

			TextView orderText = (TextView) findViewById(R.id.orderText);
			orderText.setText(Orders.getOECTariffText(thisOrder, orderText.getContext()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				Core.alarm();
				break;
			default:
				res = super.onKeyDown(keyCode, event);
				break;
		}
		return res;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		// Without a main context in Core, the whole process exits before the screen starts.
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

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
