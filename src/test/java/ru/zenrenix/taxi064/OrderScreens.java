/*
 * Static helpers shared by the order job tests. They read a screen's text and the last toast,
 * decode the first int of a body the app sent, and empty Robolectric's queue of started
 * activities. The decode uses the byte order of DispatchServer, so it matches how the fake server
 * reads frames.
 */
package ru.zenrenix.taxi064;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.ByteBuffer;

import dispatch.DispatchServer;
import org.robolectric.shadows.ShadowToast;

/** Small aids of the order job tests (C1-C6): what a screen shows, the last toast. */
final class OrderScreens {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of the app's last toast (Core.showToast puts it in a layout of its own). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Gives an empty string when no toast has been shown, so the equals checks inside await
		// loops don't throw.
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** The first int32 of what the app sent. */
	static int int32(byte[] body) {
		// The body needs at least four bytes, or getInt throws BufferUnderflowException.
		return ByteBuffer.wrap(body).order(DispatchServer.ORDER).getInt();
	}

	/** Forgets the Activities the app started so far (stale repeats of a screen already made). */
	static void forget(DriverApp run) {
		// Each getNextStartedActivity call removes one intent; the loop ends when the queue is
		// empty.
		while (shadowOf(run.app).getNextStartedActivity() != null)
			;
	}
}
