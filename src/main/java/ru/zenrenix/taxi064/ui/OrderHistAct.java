/*
 * Pages through one day's order history, one order at a time. The previous, next and today buttons
 * send a history request to Network, show a loading dialog and register ordersHistoryHandler. When
 * that handler gets a message it closes the dialog, resets to the first order and redraws. Flip
 * gestures move currentIndx within the bounds of Orders.getOrdersHistoryList(). update reads the
 * list, day, sum and order text from Orders, so each redraw shows Orders' current state.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.FlipGesture;
import ru.zenrenix.taxi064.LoadingDialog;
import ru.zenrenix.taxi064.Network;
import ru.zenrenix.taxi064.Orders;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.utils.Utils;

public class OrderHistAct extends Activity {
	Activity context;

	TextView captionText;
	TextView orderText;
	TextView statText;
	TextView pageText;
	/**
	 * Zero-based index of the order shown, kept within 0..count-1 by canFlip and update.
	 */
	private int currentIndx;

    /**
     * Any message counts as loaded history; the dialog is closed, the index goes back to 0 and the
     * page is redrawn.
     */
    private Handler ordersHistoryHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            LoadingDialog.getInstance(LoadingDialog.ID_ORDER_HIST).close();
            currentIndx = 0;
            update();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;

		setContentView(R.layout.order_hist);

		captionText = (TextView) findViewById(R.id.captionText);
		pageText = (TextView) findViewById(R.id.pageText);
		orderText = (TextView) findViewById(R.id.orderText);
		// Lets long order text scroll inside its view.
		orderText.setMovementMethod(new ScrollingMovementMethod());
		statText = (TextView) findViewById(R.id.statText);
		Button btn = (Button) findViewById(R.id.prevButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 60*60*24 = 86400 seconds, so this asks for the day before the one loaded; the
				// next button adds the same amount.
				Network.getInstance().sendOrdersHistoryReq(
						Orders.getOrdersHistoryUnixTime() - 60 * 60 * 24);
				LoadingDialog.getInstance(LoadingDialog.ID_ORDER_HIST).show(context);
                Network.getInstance().setOrdersHistoryHandler(ordersHistoryHandler);
			}
		});
		btn = (Button) findViewById(R.id.nextButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Network.getInstance().sendOrdersHistoryReq(
						Orders.getOrdersHistoryUnixTime() + 60 * 60 * 24);
				LoadingDialog.getInstance(LoadingDialog.ID_ORDER_HIST).show(context);
                Network.getInstance().setOrdersHistoryHandler(ordersHistoryHandler);
			}
		});
		btn = (Button) findViewById(R.id.todayButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes 0 instead of a timestamp for the today request.
				Network.getInstance().sendOrdersHistoryReq(0);
				LoadingDialog.getInstance(LoadingDialog.ID_ORDER_HIST).show(context);
                Network.getInstance().setOrdersHistoryHandler(ordersHistoryHandler);
			}
		});
		// The first draw uses whatever history Orders already holds.
		currentIndx = 0;
		update();
		new FlipGesture(findViewById(R.id.flipScroll)) {
			@Override
			protected void updateFlip(int flipDirection) {
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					// canFlip runs first, so the index never leaves the list bounds here.
					currentIndx += 1;
					break;
				case FLIP_DIRECTION_PREVIOS:
					currentIndx -= 1;
					break;
				}
				update();
			}

			@Override
			protected boolean canFlip(int flipDirection) {
				boolean res = false;
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					// With 5 orders, index 4 can't go forward because 4+1 < 5 is false.
					res = currentIndx + 1 < Orders.getOrdersHistoryList().size();
					break;
				case FLIP_DIRECTION_PREVIOS:
					res = currentIndx > 0;
					break;
				}
				return res;
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Redraws without resetting the index; update clamps it if the list shrank.
		update();
	}

	private void update() {
		int count = Orders.getOrdersHistoryList().size();
		// The seconds from unixTime2LocalSec are multiplied by 1000 because DateFormat.format
		// takes milliseconds, shown as day.month.
		captionText.setText("Заказы от "
				+ DateFormat.format("dd.MM", Utils.unixTime2LocalSec(Orders
						.getOrdersHistoryUnixTime()) * 1000L));
		// The sum is rounded to a whole number, e.g. 1234.6 gives "1235", using a fixed locale
		// instead of the device default.
		statText.setText("Кол-во:"
				+ count
				+ " Сумма:"
				+ String.format(new Locale("english"), "%.0f", Orders
						.getOrdersHistorySum()));
		if (count != 0) {
			// An index past the end goes back to 0, e.g. index 4 after the list drops to 3 orders.
			if (currentIndx >= count) {
				currentIndx = 0;
			}
			orderText
					.setText(Orders
							.getTextForHist(Orders
									.getOrdersHistoryList().get(currentIndx),
									context));
			// Page text is one-based, e.g. index 2 of 5 shows "3/5".
			pageText.setText("" + (currentIndx + 1) + "/" + count);
		} else {
			orderText.setText("");
			pageText.setText("0/0");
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
