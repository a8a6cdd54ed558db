/*
 * Checks that the bill's cash-less button hands the trip to an external payment app. The card
 * reader preference is set to 2 and a launcher activity is registered for the app's package. A
 * city trip bill is then built through CardPaymentJobTest, and the started intent's scheme, query
 * parameters and component are checked.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D8: the bill's cash-less button hands the trip's sum to the LifePay app. */
@RunWith(RobolectricTestRunner.class)
public class LifePayJobTest {

	@Test
	public void billSumGoesToLifePay() throws Exception {
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("cardReader", "2").commit();
			ResolveInfo lifePay = new ResolveInfo();                  // the LifePay app is installed
			lifePay.activityInfo = new ActivityInfo();
			lifePay.activityInfo.packageName = "com.lifepay.ui";
			lifePay.activityInfo.name = "com.lifepay.ui.MainActivity";
			// Registering a ResolveInfo for the package's launcher intent makes the package
			// manager report the app as present.
			shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lifepay.ui"), lifePay);
			BillAct bill = CardPaymentJobTest.cityTripBill(run, CardPaymentJobTest.start(run));

			bill.findViewById(R.id.cash_less).performClick();
			Intent pay;
			// Started intents are drained until one targets the payment package, skipping those
			// with no component. If none does, getNextStartedActivity returns null and the loop
			// ends in a NullPointerException.
			while ((pay = shadowOf(run.app).getNextStartedActivity()).getComponent() == null
					|| !pay.getComponent().getPackageName().equals("com.lifepay.ui"));
			assertEquals("lifepay", pay.getScheme());
			assertEquals("Оплата поездки на такси", pay.getData().getQueryParameter("description"));
			// The amount is the meter's sum written as a float, so 200 appears as "200.0".
			assertEquals("200.0", pay.getData().getQueryParameter("amount"));      // the meter's sum
			assertEquals("643", pay.getData().getQueryParameter("currency"));
			assertEquals("com.lifepay.ui.MainActivity", pay.getComponent().getClassName());
		}
	}
}
