/*
 * Compose screen with recipient and text fields. Send passes both values to DrvMessages.send and
 * closes the screen only when neither field is empty. The templates button opens TemplatesListAct
 * for a result, and a returned "template" extra replaces the message text. The process exits on
 * start if Core has no main context.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DrvMessages;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;

public class NewMessageAct extends Activity {
    /**
     * Kept so the anonymous click listeners can start activities from this screen.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.new_message);

        activity = this;

        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field is empty nothing happens and the screen stays open; whitespace
                // counts as text.
                if (!((EditText) findViewById(R.id.editTo)).getText().toString().equals("")
                        && !((EditText) findViewById(R.id.editText)).getText().toString().equals(""))
                {
                    DrvMessages.send(((EditText) findViewById(R.id.editTo)).getText().toString(), ((EditText) findViewById(R.id.editText)).getText().toString());
                    finish();
                }
            }
        });

        findViewById(R.id.templatesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, TemplatesListAct.class);
                // Reorder-to-front brings an existing template list forward instead of stacking a
                // new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 0; onActivityResult doesn't check it.
                activity.startActivityForResult(i, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries a non-null "template" extra changes the text; anything
        // else leaves the draft as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final String s = data.getStringExtra("template");
                if (s != null) {
                    ((EditText) findViewById(R.id.editText)).setText(s);
                }
            }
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
        // With no main context in Core, the whole process is ended with System.exit before the
        // screen starts.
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
