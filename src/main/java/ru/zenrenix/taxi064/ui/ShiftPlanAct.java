/*
 * Shows a day's shift plan held in Shifts, one shift per page, with a page counter and the plan's
 * date. Swipes move an index within the plan, and update() re-reads the shift id, date and text
 * for that index. The prev, next and today buttons ask Network for another day's plan, show the
 * shared ID_SHIFT_PLAN loading dialog and register shiftsPlanHandler. When that handler runs it
 * closes the dialog and calls Shifts.showPlan(). The buy button sends the id of the shift on the
 * visible page.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.FlipGesture;
import ru.zenrenix.taxi064.LoadingDialog;
import ru.zenrenix.taxi064.Network;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.Shifts;
import ru.zenrenix.taxi064.utils.Utils;

public class ShiftPlanAct extends Activity {

	/**
	 * Kept so the anonymous click listeners can pass this activity to LoadingDialog.show().
	 */
	private Activity context;
	private TextView flipText;
	private TextView onDateText;
	private TextView pageText;

	/**
	 * Zero-based page index into the Shifts plan; canFlip keeps swipes inside 0..getPlanCount()-1,
	 * and onNewIntent resets it to 0.
	 */
	int currentShiftIndx = 0;
	/**
	 * Recomputed by update() from currentShiftIndx; the buy button sends whatever value the last
	 * update() stored.
	 */
	int currentShiftId;
	/**
	 * Runs on the thread that created the activity, once Network delivers a message to it; closing
	 * the dialog first removes the spinner before the plan is shown.
	 */
	private Handler shiftsPlanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.getInstance(LoadingDialog.ID_SHIFT_PLAN)
					.close();
			Shifts.showPlan();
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

		setContentView(R.layout.shifts_plan);
		flipText = (TextView) findViewById(R.id.shiftText);
		onDateText = (TextView) findViewById(R.id.onDateText);
		pageText = (TextView) findViewById(R.id.pageText);

		// flip direction 1 moves to the next shift, 2 to the previous one
		new FlipGesture(findViewById(R.id.flipScroll)) {

			@Override
			protected void updateFlip(int flipDirection) {
				// Shifts the page by one in the given direction and then redraws it, so the id,
				// counter and text stay matched to the index.
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					currentShiftIndx++;
					break;

				case FLIP_DIRECTION_PREVIOS:
					currentShiftIndx--;
					break;

				}
				update();
			}

			@Override
			protected boolean canFlip(int flipDirection) {
				boolean result = true;
				switch (flipDirection) {
				case FLIP_DIRECTION_NEXT:
					// With 3 shifts and index 2, 2 + 1 >= 3, so a forward swipe is refused; on an
					// empty plan it is refused at index 0.
					if (currentShiftIndx + 1 >= Shifts.getPlanCount())
						result = false;
					else
						result = true;
					break;

				case FLIP_DIRECTION_PREVIOS:
					// The first page cannot go back any further.
					if (currentShiftIndx <= 0)
						result = false;
					else
						result = true;
					break;

				// Any direction other than next or previous is refused.
				default:
					result = false;
				}
				return result;
			}

		};

		// Draws the first page from whatever plan Shifts already holds, before any request is
		// made.
		update();

		((Button) findViewById(R.id.prevBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// 24 * 60 * 60 = 86400 seconds, so this asks for the plan one day before
						// the date of the plan now loaded.
						Network.getInstance().sendShiftPlanReq(
								Shifts.getPlanDateUnix() - 24 * 60 * 60);
						LoadingDialog
								.getInstance(LoadingDialog.ID_SHIFT_PLAN)
								.show(context);
						// The handler is registered again on every press, so the reply goes to
						// this activity's handler.
						Network.getInstance().setShiftsPlanHandler(
								shiftsPlanHandler);

					}
				});
		((Button) findViewById(R.id.nextBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same as the previous-day button, but one day (86400 seconds) after the
						// loaded plan's date.
						Network.getInstance().sendShiftPlanReq(
								Shifts.getPlanDateUnix() + 24 * 60 * 60);
						LoadingDialog
								.getInstance(LoadingDialog.ID_SHIFT_PLAN)
								.show(context);
						Network.getInstance().setShiftsPlanHandler(
								shiftsPlanHandler);

					}
				});
		((Button) findViewById(R.id.todayBtn))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends 0 as the date instead of a timestamp derived from the loaded plan.
						Network.getInstance().sendShiftPlanReq(0);
						LoadingDialog
								.getInstance(LoadingDialog.ID_SHIFT_PLAN)
								.show(context);
						Network.getInstance().setShiftsPlanHandler(
								shiftsPlanHandler);

					}
				});

		((Button) findViewById(R.id.buyBtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the id stored by the last update(), which is the shift on the page
						// being shown.
						Network.getInstance().sendBuyShift(currentShiftId);
					}
				});

	}

	private void update() {
		currentShiftId = Shifts.getIdPlan(currentShiftIndx);
		// getPlanDateUnix() is in seconds; it is shifted to local seconds and multiplied by 1000L
		// to give the milliseconds DateFormat.format expects, then shown as day.month.
		onDateText.setText(getResources().getString(R.string.pay_on)
				+ (String) DateFormat.format(
						"dd.MM", Utils.unixTime2LocalSec(Shifts
								.getPlanDateUnix()) * 1000L));
		// For index 0 of a 3-shift plan the counter reads "1/3". An empty plan shows "0/0", and
		// getTextPlan is still called with index 0.
		if(Shifts.getPlanCount() != 0){
		pageText.setText((currentShiftIndx + 1)+"/"+Shifts.getPlanCount());
flipText.setText(Shifts.getTextPlan(currentShiftIndx,(int) onDateText.getTextSize()));
		} else {
			pageText.setText("0/0");
		flipText.setText(Shifts.getTextPlan(currentShiftIndx,(int) onDateText.getTextSize()));
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new launch intent always starts back at the first shift of the plan.
		currentShiftIndx = 0;
		update();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The camera key raises the alarm and is consumed; other keys take the default handling.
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
		// Ends the whole process if Core has no main context, before the activity finishes
		// starting.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
