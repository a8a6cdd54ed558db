/*
 * Sets the route preferences, puts order 501 on the test server as the current accepted order and
 * launches the app. It then has the server send a route and checks the two route files and what
 * the route button does. Files go to a JUnit temporary folder. The settings change between the two
 * clicks, and the second click must follow the new ones.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxi064.OrderScreens.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dispatch.DispatchData;

/** C6: the order's route goes to the Navitel and CityGuide files and to Shturmann or CityGuide, as the route settings say. */
@RunWith(RobolectricTestRunner.class)
public class RouteExportJobTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void routeFilesAndNavigatorIntents() throws Exception {
		File navitel = new File(dir.getRoot(), "Navitel/TMRoute.rte"), cityGuide = new File(dir.getRoot(), "CityGuide/routes.dat");
		try (DriverApp run = new DriverApp()) {
			PreferenceManager.getDefaultSharedPreferences(run.app).edit()
					.putBoolean("useTMNavigator", false).putBoolean("useExportShturmann", true)
					.putBoolean("useExportNavitel", true).putString("exportNavitelFile", navitel.getPath())
					.putBoolean("useExportCityGuide", true).putString("exportCityGuideFile", cityGuide.getPath())
					.commit();
			DispatchData data = run.server.getData();	// order 501 accepted, on the way to the client
			// Order 501 moves from the open orders to the current one with state 2 before launch,
			// so the app comes up with it accepted.
			data.current = data.order(501);
			data.orders.remove(data.current);
			data.currentState = 2;
			run.launch();
			run.await("the order", 15000, () -> Orders.getCurrentOrderState() == Core.OrderState.Accepted);
			OrderViewAct order = run.next(OrderViewAct.class);

			run.server.sendRoute();
			// The files are read only after the route_received toast shows, so both must be
			// written by then.
			run.await("the route", 5000, () -> toast().equals(order.getString(R.string.route_received)));
			List<String> rte = Files.readAllLines(navitel.toPath(), Charset.forName("cp1251"));
			assertEquals("OziExplorer Route File Version 1.0", rte.get(0));
			// Five header lines, then one W line per point: 5 + 3 means the route's three points.
			assertEquals(5 + 3, rte.size());
			assertTrue(rte.get(5), rte.get(5).startsWith("W,0,1,0,") && rte.get(5).contains(",51.5336,46.0343,"));
			List<String> dat = Files.readAllLines(cityGuide.toPath(), Charset.forName("cp1251"));
			// The second line names the order. Each point after it is an address, latitude and
			// longitude joined by "|".
			assertEquals("#Заказ №501|0|1", dat.get(1));
			assertEquals("ул. Ленина, 1|51.5336|46.0343", dat.get(2));
			assertEquals("пр. Кирова, 10|51.5462|46.011", dat.get(4));

			run.pause();
			order.findViewById(R.id.routeButton).performClick();	// Shturmann: to the client
			List<Intent> sent = shadowOf(run.app).getBroadcastIntents();
			// The last broadcast is taken because others may have been sent earlier in the run.
			Intent shturmann = sent.get(sent.size() - 1);
			assertEquals("com.shturmann.nav.action.REMOTE_CALL", shturmann.getAction());
			// The URI carries the route's first point, the same one as in the files.
			assertEquals("ipc://com.shturmann.nav/routeto?lat=51.5336&lon=46.0343", shturmann.getDataString());

			PreferenceManager.getDefaultSharedPreferences(run.app).edit()
					.putBoolean("useExportShturmann", false).putBoolean("useCityGuide", true).commit();
			run.pause();
			forget(run);
			order.findViewById(R.id.routeButton).performClick();	// CityGuide
			// With the REMOTE_CALL export off and useCityGuide on, the button starts an activity
			// in the package below instead of broadcasting, and the command goes in EXTRA_TEXT.
			Intent cg = shadowOf(run.app).getNextStartedActivity();
			assertEquals("cityguide.probki.net.taxi", cg.getPackage());
			assertEquals("cgcmd delroute setroute 1 51.5336 46.0343", cg.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
