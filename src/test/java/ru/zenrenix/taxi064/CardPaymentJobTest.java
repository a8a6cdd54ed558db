/*
 * Covers a card payment. The app is activated at a local TwoCanServer, a city street-hail trip is
 * ended at its bill, and the bill's cash-less button opens CardReaderAct. A ReaderSignal then
 * feeds the audio input with the reader's answer and two swiped tracks. The test checks the
 * empty-amount and cancel paths, signs on SignPaintAct and sends the receipt to a phone. Finally
 * it checks the payment, the signature and the receipt that the server recorded.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxi064.reader.CardReaderAct;
import ru.zenrenix.taxi064.reader.CardReaderData;
import ru.zenrenix.taxi064.reader.CardReaderService;
import ru.zenrenix.taxi064.reader.PaymentInfo;
import ru.zenrenix.taxi064.reader.ReaderSignal;
import ru.zenrenix.taxi064.reader.SignPaintAct;
import ru.zenrenix.taxi064.ui.CardReaderPreferencesAct;
import ru.zenrenix.taxi064.ui.TaximeterAct;
import twocan.TwoCanServer;

/** D7: a street-hail trip paid by card through the audio-jack reader and the 2can API, receipt by SMS. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentJobTest {

	@After
	public void tearDown() {
		// The audio source is static, so it is cleared to keep this reader signal out of later
		// tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void swipeConfirmSignAndSendReceipt() throws Exception {
		TwoCanServer can = new TwoCanServer();
		// The account id and activation code must match the values written to the preferences
		// below.
		can.addAccount("7001", "A1B2", "ООО Такси", 42);
		try (DriverApp run = new DriverApp()) {
			// Points the app's card settings at this server's URL with the account it registered.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("cardReader", "1")
					.putString("accountId", "7001").putString("activationCode", "A1B2")
					.putString("twoCanUrl", can.url()).commit();
			ParkListAct parks = start(run);

			// the card-reader settings: activate this device at 2can
			CardReaderPreferencesAct settings = Robolectric.buildActivity(CardReaderPreferencesAct.class).setup().get();
			settings.findPreference("activate_2_can").performClick(settings.getPreferenceScreen());
			// Activation counts as done once the app has written its activation file.
			run.await("activation", 10000, () -> run.app.getFileStreamPath("2can.dat").exists());

			BillAct bill = cityTripBill(run, parks);

			// the reader is in the jack; the bill's cash-less button opens the card screen
			run.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			ReaderSignal mic = new ReaderSignal();
			ShadowAudioRecord.setSource(mic);
			bill.findViewById(R.id.cash_less).performClick();
			CardReaderAct pay = run.next(CardReaderAct.class);
			Intent bind;
			while (!(bind = shadowOf(run.app).getNextStartedService()).getComponent().getClassName()
					.equals(CardReaderService.class.getName()));
			CardReaderService service = Robolectric.buildService(CardReaderService.class, bind).create().get();
			// Robolectric does not create services from intents, so the test builds and binds the
			// service itself.
			service.onBind(bind);
			mic.frame("69 4d 61 67 50 61 79 20 76 31");          // the reader answers the ping and is powered
			// The app gets 2 s, in both real time and looper time because await steps them
			// together, after the reader's answer.
			long powered = System.currentTimeMillis() + 2000;
			run.await("the reader", 5000, () -> System.currentTimeMillis() > powered);
			assertEquals(run.app.getString(R.string.s_reading_card), text(pay, R.id.messageText));

			mic.frame(track("4111111111111111"));
			// Once a card is read, the card line shows only its last four digits.
			run.await("the card", 10000, () -> text(pay, R.id.cardInfoText).equals("... 1111"));
			((EditText) pay.findViewById(R.id.editSumm)).setText("");
			// The amount is empty, so confirming sends nothing and the screen goes back to its
			// prompt.
			tap(pay, R.id.btnConfirm);                             // no amount: nothing is sent
			assertEquals(run.app.getString(R.string.s_read_card), text(pay, R.id.messageText));
			tap(pay, R.id.btnCancel);                              // not this card: the screen waits for another
			assertEquals(run.app.getString(R.string.s_reading_card), text(pay, R.id.messageText));
			mic.frame(track("5555555555554444"));
			run.await("the other card", 10000, () -> text(pay, R.id.cardInfoText).equals("... 4444"));
			assertEquals("200", text(pay, R.id.editSumm));         // the meter's sum: the server's tariff outside the city ranges
			((EditText) pay.findViewById(R.id.editSumm)).setText("120");
			tap(pay, R.id.btnConfirm);

			run.await("the sign screen", 10000, () -> text(pay, R.id.messageText).equals(run.app.getString(R.string.s_need_sign)));
			SignPaintAct sign = run.next(SignPaintAct.class);
			View canvas = sign.findViewById(R.id.canvas);
			long t = SystemClock.uptimeMillis();
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
			// One stroke from (20, 40) to (200, 90) over 50 ms gives a signature long enough for
			// the later check of more than 100 bytes.
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 90, 0));
			sign.findViewById(R.id.confirmSignButton).performClick();
			run.await("the receipt page", 10000, () -> pay.findViewById(R.id.editPhone).isShown());

			((EditText) pay.findViewById(R.id.editPhone)).setText("+79001112233");
			// Taken before confirming, while the payment is still held.
			PaymentInfo paid = CardReaderData.currentPI;
			tap(pay, R.id.btnConfirm);
			run.await("the receipt", 10000, () -> !can.receipts.isEmpty());
			// Each receipt is recorded as "phone;payment id;amount", so the second field holds the
			// id.
			TwoCanServer.Payment p = can.payment(Integer.parseInt(can.receipts.get(0).split(";")[1]));
			assertEquals("+79001112233;" + p.id + ";120", can.receipts.get(0));
			assertEquals(p.id, paid.getPayment());                 // the payment kept after the screen is cleared
			assertTrue(p.sign.length > 100 && p.lastFour.equals("4444"));
			assertEquals(run.app.getString(R.string.s_card_read_description), p.description);	// Cyrillic, sent as UTF-8
			assertTrue(pay.isFinishing());
		} finally {
			// Stops the payment server even when an assertion fails.
			can.stop();
		}
	}

	static ParkListAct start(DriverApp run) throws InterruptedException {
		run.launch();
		ParkListAct parks = run.next(ParkListAct.class);
		// Waits until the shift has started and parks have arrived.
		run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
		return parks;
	}

	/** A street-hail trip in the city from the park list's menu, ended at the meter: its bill. */
	static BillAct cityTripBill(DriverApp run, ParkListAct parks) {
		// Hands the park list a result like the one BorderJobTest gets from BorderMenuActivity,
		// here with the "Город" item, without opening the menu.
		parks.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("cm_border", "Город"));
		TaximeterAct meter = run.next(TaximeterAct.class);
		meter.findViewById(R.id.startAndPauseBtn).performClick();
		((ImgButton) meter.findViewById(R.id.calcBtn)).doLongClick();
		return run.next(BillAct.class);
	}

	/** A track as the reader sends it: ;PAN=YYMM...? in hex. */
	private static String track(String pan) {
		// "3b" starts the track. Each character after it becomes its hex code: '4' becomes 34, '='
		// becomes 3d and '?' becomes 3f.
		StringBuilder track = new StringBuilder("3b");
		for (char c : (pan + "=25121010000012345678?").toCharArray())
			track.append(' ').append(Integer.toHexString(c));
		return track.toString();
	}

	/** A driver's tap: ImgButtons take one tap in 500 ms. */
	private static void tap(Activity a, int id) {
		// 600 ms is longer than the 500 ms an ImgButton waits between taps.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
