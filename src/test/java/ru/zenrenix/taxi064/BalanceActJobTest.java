/*
 * Starts BalanceAct directly with the server's balance as an extra, checks the formatted balance
 * text, and checks that the top-up button swaps itself for the amount field. It renders with
 * native graphics at a fixed screen size and saves a screenshot.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxi064.ui.BalanceAct;

/** E9: BalanceAct (registered, started by nothing in the app) opens with a balance and switches to top-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BalanceActJobTest {

	@Test
	public void balanceScreenShowsTheBalance() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("authorised", 15000, () -> Core.getSuccessAuth());

			// BalanceAct receives the sum only through the "balance_sum" extra, so the test passes
			// the server's value, which is 1250.5.
			parks.startActivity(new Intent(parks, BalanceAct.class).putExtra("balance_sum", run.server.getData().balance));
			BalanceAct act = run.next(BalanceAct.class);
			assertEquals(String.format(act.getString(R.string.s_message_balance), 1250.5f),
					((TextView) act.findViewById(R.id.balanceText)).getText().toString());
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);	// a look before the tap (ImgButton ignores taps within 0.5 s)
			act.findViewById(R.id.btnPutBalance).performClick();
			assertEquals(View.VISIBLE, act.findViewById(R.id.editBalance).getVisibility());
			assertEquals(View.GONE, act.findViewById(R.id.btnPutBalance).getVisibility());
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// At w360dp-h640dp-xhdpi (2 pixels per dp), the saved image is 720×1280 pixels. The
			// second idle lets the field's change finish before the capture.
			StartApp.save(act, new File("target/screenshots/balance.png"));
		}
	}
}
