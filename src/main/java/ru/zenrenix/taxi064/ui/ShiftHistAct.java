/*
 * Pages through the shift history kept in Shifts one shift at a time, with swipe gestures and a
 * counter such as "2/5". currentShiftIndx is the only position state: FlipGesture changes it only
 * after canFlip keeps it within 0 to getHistCount()-1, and update() reads the id, sell permission
 * and text for that index. Shifts holds this activity from onCreate until onDestroy. A long press
 * on the sell button sends a sell request through Network for the shift currently shown.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.AnimLongClickView;
import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.FlipGesture;
import ru.zenrenix.taxi064.ImgButton;
import ru.zenrenix.taxi064.Network;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.Shifts;

public class ShiftHistAct extends Activity {
	private TextView flipText;
	private TextView pageText;
	private View sellButton;

	/**
	 * Zero-based index into the history. It is reset to 0 when a new Intent reaches this instance.
	 */
	int currentShiftIndx = 0;
	/**
	 * Cached by update() so the long-press handler sends the id of the shift on screen.
	 */
	int currentShiftId;
	private boolean vertical;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.shifts_hist);
		Shifts.setShiftHistAct(this);
		flipText = (TextView) findViewById(R.id.shiftText);
		pageText = (TextView) findViewById(R.id.pageText);

		// getOrientation() returns the display rotation, and 0 is taken as vertical. The flag is
		// passed to getTextHist.
		vertical = getWindowManager().getDefaultDisplay().getOrientation() == 0;

		// направление 1 - к следующей смене, 2 - к предыдущей
		new FlipGesture(findViewById(R.id.flipScroll)) {
			@Override
			protected void updateFlip(int flipDirection) {
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					currentShiftIndx++;
					break;
				case FLIP_DIRECTION_PREVIOS:
					currentShiftIndx--;
					break;
				default:
					break;
				}
				update();
			}

			@Override
			protected boolean canFlip(int flipDirection) {
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					// With 3 shifts, next is allowed from index 0 and 1 but not from 2, because
					// 2+1 < 3 fails.
					return currentShiftIndx + 1 < Shifts.getHistCount();
				case FLIP_DIRECTION_PREVIOS:
					return currentShiftIndx > 0;
				default:
					return false;
				}
			}
		};

		sellButton = findViewById(R.id.sellBtn);
		((ImgButton) sellButton).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		sellButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Network.getInstance().sendSellShift(currentShiftId);
				return true;
			}
		});

		update();
	}

	/**
	 * With an empty history the counter reads "0/0", while getIdHist, canSellShiftHist and
	 * getTextHist are still called with index 0.
	 */
	private void update() {
		currentShiftId = Shifts.getIdHist(currentShiftIndx);
		sellButton.setEnabled(Shifts.canSellShiftHist(currentShiftIndx));
		if (Shifts.getHistCount() != 0) {
			pageText.setText((currentShiftIndx + 1) + "/"
					+ Shifts.getHistCount());

			flipText.setText(Shifts.getTextHist(currentShiftIndx, vertical));
		} else {
			pageText.setText("0/0");

			flipText.setText(Shifts.getTextHist(currentShiftIndx, vertical));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Shifts.setShiftHistAct(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new Intent returns to the first shift and redraws.
		currentShiftIndx = 0;
		update();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// The process exits if Core has no main context. Otherwise an analytics session runs from
		// here until onStop.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
