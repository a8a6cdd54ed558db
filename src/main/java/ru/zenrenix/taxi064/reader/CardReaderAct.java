/*
 * Screen that walks a card payment through a card reader, with the flow's state held in
 * CardReaderData rather than here. onCreate registers this activity with CardReaderData, and
 * update then redraws the same set of views for the current PageStatus: waiting for the reader or
 * the card, confirming the amount, signing, and sending the bill. Buttons pass actions back to
 * CardReaderData and clear its payment data when the flow ends. The reader service runs only
 * between onResume and onPause or finish, and Flurry sessions open in onStart and close in onStop
 * and finish.
 */
package ru.zenrenix.taxi064.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.ImgButton;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.SoundManager;
import ru.zenrenix.taxi064.utils.Utils;

public class CardReaderAct extends Activity {
	private EditText editSumm;
	private EditText editPhone;
	private ImgButton confirm;
	private ImgButton notConfirm;
	private TextView messageText;
	private TextView cardInfoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_reader_pay);

		// Hands this instance to CardReaderData before the first update draws the page.
		CardReaderData.setCardReaderAct(this);

		editSumm = (EditText) findViewById(R.id.editSumm);
		editPhone = (EditText) findViewById(R.id.editPhone);
		confirm = (ImgButton) findViewById(R.id.btnConfirm);
		notConfirm = (ImgButton) findViewById(R.id.btnCancel);
		messageText = (TextView) findViewById(R.id.messageText);
		cardInfoText = (TextView) findViewById(R.id.cardInfoText);

		update();
	}

	public void update() {
		// Any PageStatus value not listed below clears the payment data and closes the screen.
		switch (CardReaderData.getPageStatus()) {
			case WaitCardReader:
				setWait(R.string.s_reader_not_found);
				break;
			case WaitCard:
				setWait(R.string.s_reading_card);
				break;
			case ConfirmCard:
				setConfirmCard();
				break;
			case Sign:
				setSign();
				break;
			case Bill:
				setBill();
				break;
			default:
				CardReaderData.clearInfo();
				finish();
				break;
		}
	}

	/**
	 * Shows the cashless amount read-only with just a hint; both buttons are hidden, so nothing
	 * can be sent while waiting.
	 */
	public void setWait(int hintId) {
		cardInfoText.setVisibility(View.GONE);
		confirm.setVisibility(View.GONE);
		notConfirm.setVisibility(View.GONE);
		editSumm.setText(String.valueOf(CardReaderData.currentPI.getCashLessSumm()));
		editSumm.setEnabled(false);
		editSumm.setVisibility(View.VISIBLE);
		editPhone.setVisibility(View.GONE);
		messageText.setText(hintId);
	}

	public void setConfirmCard() {
		cardInfoText.setVisibility(View.VISIBLE);

		editSumm.setText(String.valueOf(CardReaderData.currentPI.getCashLessSumm()));
		// Here the amount can be edited before confirming, starting from the cashless sum of the
		// current payment info.
		editSumm.setEnabled(true);
		editSumm.setVisibility(View.VISIBLE);
		editPhone.setVisibility(View.GONE);

		confirm.setVisibility(View.VISIBLE);
		confirm.setText(R.string.btn_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is not a number is sent as 0 through str2Int's default, and the
				// listener then removes itself so a second tap cannot send a second authorisation.
				CardReaderData.sendAuth(Utils.str2Int(editSumm.getText().toString(), 0));
				confirm.setOnClickListener(null);
			}
		});

		notConfirm.setVisibility(View.VISIBLE);
		notConfirm.setText(R.string.btn_not_confirm);
		notConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the read card data and redraws for whatever status clearInfo
				// leaves behind.
				CardReaderData.clearInfo();
				update();
			}
		});

		// Card type codes 0, 1 and 2 each pick a card icon; any other code gets a fallback icon.
		switch(CardReaderData.currentPI.getCardType())
		{
			case 0: cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_visa, 0, 0, 0); break;
			case 1: cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_mastercard, 0, 0, 0); break;
			case 2: cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_maestro, 0, 0, 0); break;
			default: cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_client_absent, 0, 0, 0); break;
		}
		
		cardInfoText.setText("... " + CardReaderData.currentPI.getLastFourDigits());
		messageText.setText(R.string.s_read_card);
	}

	public void setSign() {
		cardInfoText.setVisibility(View.GONE);
		editSumm.setEnabled(false);
		editSumm.setVisibility(View.VISIBLE);
		editPhone.setVisibility(View.GONE);
		notConfirm.setVisibility(View.GONE);

		// Until the signature is sent, a button opens the signature screen; after that only a
		// waiting message is shown and the button is hidden.
		if (!CardReaderData.currentPI.isSendSign()) {
			messageText.setText(R.string.s_need_sign);

			confirm.setVisibility(View.VISIBLE);
			confirm.setText(R.string.btn_sign_act);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CardReaderData.showSignAct();
				}
			});
		} else {
			messageText.setText(R.string.s_sign_post);
			confirm.setVisibility(View.GONE);
		}
	}

	public void setBill() {
		editSumm.setVisibility(View.GONE);
		editPhone.setText(CardReaderData.currentPI.getPhoneClient());
		editPhone.setVisibility(View.VISIBLE);
		confirm.setText(R.string.btn_send_bill_to_sms);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty phone field only shows a warning and keeps the screen open; otherwise
				// the receipt is sent, the data cleared and the screen closed.
				if (!editPhone.getText().toString().equals("")) {
					CardReaderData.sendReceipt(editPhone.getText().toString());
					CardReaderData.clearInfo();
					finish();
				} else {
					Core.showToast(R.string.warn_not_phone);
				}
			}
		});

		notConfirm.setText(R.string.btn_not_send_bill);
		notConfirm.setVisibility(View.VISIBLE);
		notConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CardReaderData.clearInfo();
				finish();
			}
		});

		cardInfoText.setVisibility(View.GONE);
		messageText.setText(R.string.s_send_bill);
	}

	/**
	 * A ready reader moves to WaitCard; losing it falls back to WaitCardReader except during Sign,
	 * which is kept. Only the status changes here, and update must be called to redraw.
	 */
	public void setDongleReady(boolean state) {
		if (state) {
			CardReaderData.setPageStatus(PageStatus.WaitCard);
		}else if(CardReaderData.getPageStatus() != PageStatus.Sign){
			CardReaderData.setPageStatus(PageStatus.WaitCardReader);
		}
	}

	@Override
	protected void onPause() {
		// Stops the reader service whenever the screen leaves the foreground; onResume starts it
		// again and redraws.
		CardReaderData.stopService();
		super.onPause();
	}

	@Override
	public void finish() {
		// Re-enables sound, stops the reader service and ends the Flurry session before the
		// activity closes.
		SoundManager.setIsPlay(true);

		CardReaderData.stopService();

		FlurryAgent.onEndSession(this);

		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		CardReaderData.startService();
		update();
	}

	@Override
	protected void onStart() {
		// Without a main context from Core the whole process exits at once, before super.onStart
		// runs.
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The camera key triggers Core.alarm and is consumed; every other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			Core.alarm();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	};
}
