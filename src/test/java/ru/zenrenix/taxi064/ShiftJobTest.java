/*
 * Ends and starts the shift from the park menu through DriverApp. Each step is checked both by the
 * frame the test server receives (0x11 to end, 0x10 to start) and by Core.getOnShift. Then
 * autoStart is switched on and the server closes the shift itself, and the app must start it again
 * with no menu choice.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B4: the menu ends and starts the shift; with autoStart the app starts a closed shift by itself. */
@RunWith(RobolectricTestRunner.class)
public class ShiftJobTest {

	@Test
	public void shiftFromMenuAndAutoStart() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("on shift", 10000, Core::getOnShift);

			ParkMenu.choose(parks, "Завершить смену");
			assertNotNull(run.server.awaitFrame(0x11, 5000));
			run.await("off shift", 5000, () -> !Core.getOnShift());
			// Lets the main looper apply the state to the views before noShiftText is read.
			run.idle();
			assertEquals(View.VISIBLE, parks.findViewById(R.id.noShiftText).getVisibility());

			ParkMenu.choose(parks, "Начать смену");
			assertNotNull(run.server.awaitFrame(0x10, 5000));
			run.await("on shift again", 5000, Core::getOnShift);

			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("autoStart", true).commit();
			run.server.setShift(false);		// the dispatcher closes the shift
			run.await("started by itself", 5000, () -> run.server.getData().onShift && Core.getOnShift());
			// Timeout 0: the start frame must already be there, because the shift reopened.
			assertNotNull(run.server.awaitFrame(0x10, 0));
			assertNull(ParkMenu.row(parks, "Завершить смену"));
		}
	}
}
