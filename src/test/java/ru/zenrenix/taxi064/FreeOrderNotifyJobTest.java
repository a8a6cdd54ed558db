/*
 * Checks that the free-order counts pushed by the dispatch server are announced. The server is
 * given a notify array and the display period preference is set to 5. The test then watches
 * started activities until a MessageForm intent appears, checks its text, delay and timer flag,
 * and waits for a sound to be played.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** B6: the server's free-order periods drive a timed MessageForm with the counts, shown for freeOrderShowMessagePeriod s, and a sound. */
@RunWith(RobolectricTestRunner.class)
public class FreeOrderNotifyJobTest {

	@Test
	public void freeOrdersAreAnnounced() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.server.getData().freeOrdersNotify = new int[] { 1, 1, 1, 2, 2, 0, 0 };	// every 2 s
			// The period is stored as a string, as the preference screen stores it, yet it must
			// come back as the int extra 5.
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("freeOrderShowMessagePeriod", "5").commit();
			AtomicInteger sounds = new AtomicInteger();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
			run.launch();
			run.next(ParkListAct.class);

			Intent[] form = new Intent[1];
			// getNextStartedActivity removes each intent it returns, so the first MessageForm
			// intent is kept in a one-element array that the lambda can write.
			run.await("the notification", 15000, () -> {
				Intent i = shadowOf(run.app).getNextStartedActivity();
				if (i != null && MessageForm.class.getName().equals(i.getComponent().getClassName()))
					form[0] = i;
				return form[0] != null;
			});
			String text = form[0].getStringExtra("text");
			assertTrue(text, text.startsWith("Свободные заказы:\n"));
			assertTrue(text, text.contains("Предварительные: 1") && text.contains("Без стоянок: 2") && text.contains("Вокзал: 2"));
			assertEquals(5, form[0].getIntExtra("delay", 0));
			assertTrue(form[0].getBooleanExtra("timer", false));
			run.await("the sound", 2000, () -> sounds.get() > 0);
		}
	}
}
