/*
 * Shows a balance amount taken from the launching intent and offers a top-up mode, in which an
 * amount field, a warning text and a send button replace the top-up button. The activity instance
 * is stored in a static field, and setVisibleControl reads that field to find its views, so
 * onCreate must assign it before the first call. A long press on the send button leaves top-up
 * mode and passes a fixed text to sendSMS. That method sends the text through SmsManager and turns
 * the system's sent-result broadcast into a toast.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.AnimLongClickView;
import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.ImgButton;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.utils.Logger;

public class BalanceAct extends Activity {

    /**
     * True while the top-up controls are shown. The two button listeners set it, and it is passed
     * straight to setVisibleControl.
     */
    boolean isBuy = false;
    /**
     * Kept as a field so the amount field's key listener can switch the button's enabled state.
     */
    View btnSendSMS = null;
    private static Activity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.balance);

        // Stays 0 when the intent has no extras or no "balance_sum" float. The value is then
        // formatted into the s_message_balance string.
        float balanceSum = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            balanceSum = extras.getFloat("balance_sum", 0);
        }

        // Must come before setVisibleControl and the context.findViewById calls below, which all
        // read this static field.
        context = this;

        TextView balanceText = (TextView) findViewById(R.id.balanceText);
        balanceText.setText(String.format(getResources().getString(R.string.s_message_balance), balanceSum));

        // isBuy starts false, so only the top-up button is visible at first.
        setVisibleControl(isBuy);

        ImgButton btnPutBalance = (ImgButton) context.findViewById(R.id.btnPutBalance);
        btnPutBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isBuy = true;
                setVisibleControl(isBuy);
            }
        });

        btnSendSMS = (ImgButton) context.findViewById(R.id.btnSendSMS);
        // The button stays disabled until the amount field holds text, and the key listener below
        // keeps this state up to date.
        btnSendSMS.setEnabled(false);
        ((ImgButton) btnSendSMS).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
        btnSendSMS.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Leaving top-up mode first hides the controls and clears the amount field through
                // setVisibleControl, and only then sends the message.
                isBuy = false;
                setVisibleControl(isBuy);

                sendSMS("", "ИД платежной системы...пробел...терминальный ИД водителя....сумма");
                return true;
            }
        });

        EditText summEdit = (EditText) context.findViewById(R.id.editBalance);
        summEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText summEdit = (EditText) context.findViewById(R.id.editBalance);
                // A key listener runs before the EditText applies the key, so on DEL the length
                // still counts the character about to be removed. Subtracting one predicts the
                // length after the deletion. For example, with "5" in the field DEL gives 1 - 1 =
                // 0 and disables the button, while with "50" it gives 1 and the button stays
                // enabled.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    btnSendSMS.setEnabled(((summEdit.getText().length() - 1) > 0));
                } else {
                    btnSendSMS.setEnabled(summEdit.getText().length() > 0);
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });
    }

    /**
     * With pFlag true the send button, warning text and amount field are shown and the top-up
     * button is hidden; with false the reverse. The amount field is cleared in both cases, so
     * top-up mode always starts empty. The method is static and finds every view through the
     * context field.
     */
    private static void setVisibleControl(boolean pFlag) {
        int controlsVisibility = View.GONE;
        int putBalanceVisibility = View.VISIBLE;

        if (pFlag) {
            controlsVisibility = View.VISIBLE;
            putBalanceVisibility = View.GONE;
        }

        View btnPutBalance = context.findViewById(R.id.btnPutBalance);
        btnPutBalance.setVisibility(putBalanceVisibility);

        View btnSendSMS = context.findViewById(R.id.btnSendSMS);
        btnSendSMS.setVisibility(controlsVisibility);

        TextView warningText = (TextView) context.findViewById(R.id.warningBalanceText);
        warningText.setVisibility(controlsVisibility);

        EditText summEdit = (EditText) context.findViewById(R.id.editBalance);
        summEdit.setVisibility(controlsVisibility);
        summEdit.setText("");
    }

    /**
     * Registers a receiver for the "SMS_SENT" action and passes a PendingIntent for that action as
     * the sent intent. After the send attempt the system broadcasts it with a result code, and the
     * code is mapped to a toast. RESULT_ERROR_NULL_PDU reuses the generic-failure message, and
     * codes not listed here show nothing.
     */
    private void sendSMS(String pPhone, String pText) {
        String SENT = "SMS_SENT";
        PendingIntent sentPI = PendingIntent.getBroadcast(Core.getMainContext(), 0, new Intent(SENT), 0);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Core.showToast(R.string.sms_success);
                        break;
                    case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Core.showToast(R.string.sms_error_generic_failure);
                        break;
                    case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                        Core.showToast(R.string.sms_error_radio_off);
                        break;
                    case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                        Core.showToast(R.string.sms_error_generic_failure);
                        break;
                    case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                        Core.showToast(R.string.sms_error_no_service);
                        break;
                }
            }
        }, new IntentFilter(SENT));

        // An exception thrown by the send is only logged. No sent broadcast follows it, so no
        // toast appears.
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(pPhone, null, pText, sentPI, null);
        } catch (Exception e) {
            Logger.error("sendSMS: " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        // Ends the whole process when Core has no main context, before super.onStart and the
        // analytics session. sendSMS also builds its PendingIntent from that context.
        if (Core.getMainContext() == null) {
            System.exit(0);
        }
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }
}
