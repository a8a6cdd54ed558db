/*
 * Shows a canvas on which the customer draws a signature. Clear wipes the canvas bitmap. Confirm
 * closes the screen, freezes the canvas drawing thread, saves the picture under the fixed name
 * from getPictureName and passes that name to CardReaderData.sendSign.
 */
package ru.zenrenix.taxi064.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.io.FileNotFoundException;

import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.misc.PainterCanvas;
import ru.zenrenix.taxi064.utils.Logger;

public class SignPaintAct extends Activity {
    private PainterCanvas canvas;
    private Button confirmSignButton;
    private Button clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	setContentView(R.layout.sign_paint);
	canvas = (PainterCanvas) findViewById(R.id.canvas);

	confirmSignButton = (Button) findViewById(R.id.confirmSignButton);
	confirmSignButton.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		// finish() only schedules the close, so the freeze, save and send below still run in this
		// handler.
		finish();
		canvas.getThread().freeze();
		String pictureName = getPictureName();
		saveBitmap(pictureName);
		CardReaderData.sendSign(pictureName);
	    }
	});

	clearButton = (Button) findViewById(R.id.clearButton);
	clearButton.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
		canvas.getThread().clearBitmap();
	    }
	});
    }

    private String getPictureName() {
	return "sign.jpeg";
    }

    public Bitmap getPicture() {
	return null;
    }

    private void saveBitmap(String bitmapName) {
	try {
	    canvas.saveBitmap(bitmapName);
	} catch (FileNotFoundException e) {
	    Logger.error("saveBitmap " + e.toString());
	    // A failed save is logged and rethrown unchecked, so sendSign is not reached for that
	    // signature.
	    throw new RuntimeException(e);
	}
    }
}
