/*
 * Runs a whole driver session against a local DispatchServer. After login and shift start, the
 * park list's alarm button opens AlarmAct, and its declare button sends a 0x1A frame at once. Then
 * the camera key opens AlarmAct with a countdown from 6 while the alert sound repeats. A second
 * 0x1A frame goes out only once that activity finishes.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import ru.zenrenix.taxi064.ui.AlarmAct;

/** E4: the alarm from its button (declared at once) and from the camera key (sent at the end of the countdown). */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {

	@Test
	public void driverRaisesTheAlarm() throws Exception {
		String alert = "/sdcard/alert.mp3";
		// Gives the alert file a 500 ms length so that Robolectric's MediaPlayer can prepare it
		// and play it to the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alert), new ShadowMediaPlayer.MediaInfo(500, 0));
		AtomicInteger plays = new AtomicInteger();
		// Counts MediaPlayer creations, because each repeat of the alert shows up as a new player.
		ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer s) -> plays.incrementAndGet());
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("soundAlert", alert).commit();
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("authorised", 15000, () -> Core.getSuccessAuth() && Core.getOnShift());

			parks.findViewById(R.id.alarmBtn).performClick();
			AlarmAct alarm = run.next(AlarmAct.class);
			alarm.findViewById(R.id.declareBtn).performClick();
			assertNotNull(run.server.awaitFrame(0x1A, 5000));

			// Resets the count so that only players from the camera-key alarm are counted.
			plays.set(0);
			parks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
			alarm = run.next(AlarmAct.class);
			TextView timer = (TextView) alarm.findViewById(R.id.timerText);
			// The countdown starts at 6. Reaching 4 within the 3 s wait means about two seconds of
			// alarm have passed.
			assertEquals("6", timer.getText().toString());
			run.await("the countdown", 3000, () -> timer.getText().toString().equals("4"));
			assertTrue("the alert loops", plays.get() >= 4);	// 0.5 s sound, 2 s of alarm
			// Only the declared alarm is counted so far; the camera-key alarm is held back until
			// the countdown ends.
			assertEquals(1, run.server.getAlarms());
			run.await("the alarm sent", 6000, alarm::isFinishing);
			assertNotNull(run.server.awaitFrame(0x1A, 5000));
			assertEquals(2, run.server.getAlarms());
		}
	}
}
