/*
 * Taximeter screen for a running fare. It shows the caption, price, trip time, distance, speed and
 * six extra lines from TaximeterData, and its buttons start, stop, toggle stopping mode or end the
 * trip. TaximeterData sends messages to updateHandler, which is registered only between onResume
 * and onPause: what 0 refreshes the values, anything else the buttons. updateButtons sets _start
 * from the taximeter state, and the start/pause button reads that flag to choose its action.
 * Ending the trip plays the price, opens BillAct and closes this screen. State is saved after each
 * stopping-mode toggle and in onStop.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.AnimLongClickView;
import ru.zenrenix.taxi064.BillAct;
import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.ImgButton;
import ru.zenrenix.taxi064.LoadingDialog;
import ru.zenrenix.taxi064.OrderViewAct;
import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.SoundManager;
import ru.zenrenix.taxi064.TaximeterData;
import ru.zenrenix.taxi064.utils.Utils;
import ru.zenrenix.tmnavigator.ui.MapActivity;

public class TaximeterAct extends Activity {

	/**
	 * Used by listeners and by update() to look up views and start activities.
	 */
	Activity context;
	private ImgButton mBtnStoppage;
	private ImgButton mBtnCalc;
	private ImgButton mBtnStartAndPause;
	private TextView mBtnMap;
	private TextView mBtnOrder;
	/**
	 * True when the taximeter is not in the Started state, so the next press of the start/pause
	 * button starts it; false means the press stops it.
	 */
	private boolean _start;

	/**
	 * Message what 0 refreshes the figures only; any other value refreshes the button states only.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				update();
			else
				updateButtons();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;
		// Registered with Core for this activity's lifetime and cleared in onDestroy.
		Core.setTaximeterActivity(this);

		setContentView(R.layout.taximeter2);

		// On a restored activity, a taximeter loading dialog that is still showing is attached to
		// this new instance.
		if (savedInstanceState != null)
			if (LoadingDialog.getInstance(LoadingDialog.ID_TAXIMETER)
					.isShowing() == true)
				LoadingDialog.getInstance(LoadingDialog.ID_TAXIMETER)
						.replaceContext(context);

		mBtnMap = (TextView) findViewById(R.id.btn_map);
		// The map button is hidden unless at least one of the three navigator options is enabled.
		if (!Preferences.getUseExportShturmann()
				&& !Preferences.getUseTMNavigator()
				&& !Preferences.getUseCityGuide())
			mBtnMap.setVisibility(View.GONE);
		else {
			mBtnMap.setVisibility(View.VISIBLE);
			mBtnMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shturmann export or CityGuide take priority and go through Orders; the
					// TMNavigator map is opened only when neither is enabled.
					if (Preferences.getUseExportShturmann()
							|| Preferences.getUseCityGuide())
						Orders.startNavigator(true);
					else if (Preferences.getUseTMNavigator())
						startActivity(new Intent(TaximeterAct.this,
								MapActivity.class));
				}
			});
		}

		mBtnOrder = (TextView) findViewById(R.id.btn_order);
		// Checked once at creation: the order button exists only if an order was current when the
		// screen was built.
		if (Orders.getCurrentOrder() == null)
			mBtnOrder.setVisibility(View.GONE);
		else {
			mBtnOrder.setVisibility(View.VISIBLE);
			mBtnOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, OrderViewAct.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("view", OrderViewAct.VIEW_TYPE_INSIDE_ORDER);
					context.startActivity(i);
				}
			});
		}

		mBtnStartAndPause = (ImgButton) findViewById(R.id.startAndPauseBtn);
		mBtnStartAndPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_start) {
					// || binds looser than &&, so the button stays visible if pausing is allowed,
					// or if the order has both a market creator id > 0 and a market tariff id > 0;
					// otherwise it hides itself as the meter starts.
					if (Core.getVisibilityPausingBtn() || TaximeterData.getOrderData().getCreatorTaxiMarketId() > 0
							&& TaximeterData.getOrderData().getMarketTariffId() > 0)
						v.setVisibility(View.VISIBLE);
					else
						v.setVisibility(View.GONE);
					TaximeterData.start();
					update();
					updateButtons();
				} else {
					TaximeterData.stop();
					update();
					updateButtons();
				}
			}
		});

		mBtnStoppage = (ImgButton) findViewById(R.id.stoppingBtn);
		// Visibility is set here and again in onResume, so a change in Core's flag shows up when
		// the screen returns.
		if (Core.getVisibilityStopingBtn()) {
			mBtnStoppage.setVisibility(View.VISIBLE);
		} else {
			mBtnStoppage.setVisibility(View.GONE);
		}
		mBtnStoppage
				.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		mBtnStoppage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Checked again on long press, so a hidden button cannot toggle stopping mode.
				if (Core.getVisibilityStopingBtn()) {
					if (TaximeterData.stoppingMode) {
						TaximeterData.endStoppingMode();
						updateButtons();
						// Saved after each toggle so the mode survives the activity being
						// recreated.
						TaximeterData.save();
					} else {
						TaximeterData.startStoppingMode();
						updateButtons();
						TaximeterData.save();
					}
				}
				return true;
			}
		});

		mBtnCalc = (ImgButton) findViewById(R.id.calcBtn);
		mBtnCalc.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		mBtnCalc.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// The trip is terminated and the screen refreshed before the price is spoken, so
				// playPrice receives the final sum.
				TaximeterData.terminate();
				update();
				updateButtons();
				SoundManager.playPrice(TaximeterData.getSum());

				Intent i = new Intent(context, BillAct.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(i);
				// Finishing removes the taximeter screen, so returning from BillAct does not land
				// back here.
				finish();
				return true;
			}
		});

		findViewById(R.id.alarmBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Core.alarm();
					}
				});

		// Sets _start and the button states from the current state; without this the start/pause
		// button would read a false _start and stop instead of start.
		updateButtons();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the latest intent so later getIntent() calls return it instead of the one that
		// created the activity.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();

		if (Core.getVisibilityStopingBtn()) {
			mBtnStoppage.setVisibility(View.VISIBLE);
		} else {
			mBtnStoppage.setVisibility(View.GONE);
		}
		// Figures are refreshed first, then the handler is set, so later updates from
		// TaximeterData reach this screen.
		TaximeterData.setUpdateTaximeterHandler(updateHandler);
	};

	@Override
	protected void onPause() {
		// The handler is cleared before pausing, so TaximeterData has no handler to send to while
		// the screen is off.
		TaximeterData.setUpdateTaximeterHandler(null);
		super.onPause();
	};

	@Override
	protected void onDestroy() {
		Core.setTaximeterActivity(null);
		super.onDestroy();
	}

	private void update() {
		((TextView) context.findViewById(R.id.tx_status))
				.setText(TaximeterData.getCaption());
		((TextView) context.findViewById(R.id.tx_price))
				.setText(TaximeterData.getSumStr());

		((TextView) context.findViewById(R.id.tx_way_time_value))
				.setText(Utils.timeSec2String(TaximeterData.getTripTimeSec()));
		((TextView) context.findViewById(R.id.tx_way_value)).setText(String
				.format(getString(R.string.s_km),
						TaximeterData.getTripDistance()));
		((TextView) context.findViewById(R.id.tx_speed_value)).setText(String
				.format(getString(R.string.s_km_h),
						TaximeterData.getSpeedKmH()));

		((TextView) findViewById(R.id.tx_more_string_0))
				.setText(TaximeterData.getMoreString(0));
		((TextView) findViewById(R.id.tx_more_string_1))
				.setText(TaximeterData.getMoreString(1));
		((TextView) findViewById(R.id.tx_more_string_2))
				.setText(TaximeterData.getMoreString(2));
		((TextView) findViewById(R.id.tx_more_string_3))
				.setText(TaximeterData.getMoreString(3));
		((TextView) findViewById(R.id.tx_more_string_4))
				.setText(TaximeterData.getMoreString(4));
		((TextView) findViewById(R.id.tx_more_string_5))
				.setText(TaximeterData.getMoreString(5));

	}

	private void updateButtons() {
		// Started shows Pause with the stop icon and enables the stoppage button; every other
		// state shows Start with the start icon and disables it.
		switch (TaximeterData.getState()) {

		case Started:
			_start = false;
			mBtnStartAndPause.setText(getString(R.string.btn_pause));
			// mutate() gives this button its own drawable, so changes to it do not affect other
			// users of the same resource.
			Drawable stopIcon = getResources().getDrawable(
					R.drawable.ic_taxm_stop).mutate();
			mBtnStartAndPause.setCompoundDrawablesWithIntrinsicBounds(null,
					stopIcon, null, null);
			mBtnStoppage.setEnabled(true);
			swapPriceColor();
			break;

		default:
			_start = true;
			mBtnStartAndPause.setText(getString(R.string.btn_start));
			Drawable startIcon = getResources().getDrawable(
					R.drawable.ic_taxm_start).mutate();
			mBtnStartAndPause.setCompoundDrawablesWithIntrinsicBounds(null,
					startIcon, null, null);
			mBtnStoppage.setEnabled(false);
			swapPriceColor();
			break;
		}
	}

	/**
	 * Price colour: yellow in stopping mode while not stopped, red when stopped, and green
	 * otherwise, each with a day and a night variant.
	 */
	private void swapPriceColor() {
		if (TaximeterData.stoppingMode
				&& TaximeterData.getState() != TaximeterData.TaximeterState.Stoped) {
			if (Preferences.isDayTheme())
				((TextView) context.findViewById(R.id.tx_price))
						.setTextColor(getResources().getColor(
								R.color.c_yellow_price_day));
			else
				((TextView) context.findViewById(R.id.tx_price))
						.setTextColor(getResources().getColor(
								R.color.c_yellow_price_night));
		} else {
			if (TaximeterData.getState() == TaximeterData.TaximeterState.Stoped) {
				if (Preferences.isDayTheme())
					((TextView) context.findViewById(R.id.tx_price))
							.setTextColor(getResources().getColor(
									R.color.c_red_price_day));
				else
					((TextView) context.findViewById(R.id.tx_price))
							.setTextColor(getResources().getColor(
									R.color.c_red_price_night));
			} else {
				if (Preferences.isDayTheme())
					((TextView) context.findViewById(R.id.tx_price))
							.setTextColor(getResources().getColor(
									R.color.c_green_price_day));
				else
					((TextView) context.findViewById(R.id.tx_price))
							.setTextColor(getResources().getColor(
									R.color.c_green_price_night));
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStart() {
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}

	@Override
	protected void onStop() {
		// State is saved before the activity stops, so the trip is stored whenever the screen
		// leaves view.
		TaximeterData.save();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
