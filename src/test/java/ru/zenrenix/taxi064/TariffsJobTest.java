/*
 * Logs in, waits for zones and zone paths, starts a border trip and checks that the fetched data
 * went to files and is used. Outside the city range the shift script picks tariff 2, and the price
 * adds the distance cost and the airport zone. Then the app is closed, the server stopped and
 * memory cleared by forget. A new launch must rebuild every version and value from the files
 * alone. forget reaches private static fields by reflection, so renaming them breaks this test.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxi064.ui.TaximeterAct;

/**
 * D2: after login the app fetches the tariffs, the tariff shift, zones, zone paths and city ranges
 * the stand-in sends, keeps them in their files; the shift script picks the tariff by the city
 * range, and the tariff script adds the zone's cost. Started again with the stand-in out of reach,
 * the app reads them and the crew states back from those files.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsJobTest {

	@Test
	public void serverTariffDataIsKeptAndUsedByTheScripts() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("zones and zone paths", 15000,
					() -> ZonesStorage.getZonesVersion() == 1 && ZonesStorage.getZonePathsVersion() == 1);
			TaximeterAct meter = BorderJobTest.startBorder(run, parks, "Город/загород", 51.70, 46.00);
			// getFileStreamPath gives a File whose length is 0 when missing, so each file must
			// exist and hold data.
			for (String file : new String[] { "Tariffs.dat", "tariffShifts.dat", "Zones.dat", "cities.dat" })
				assertTrue(file, run.app.getFileStreamPath(file).length() > 0);
			// out of the city's range: the shift script picks the out-of-town tariff
			assertEquals(2, TaximeterData.getBorderOrderTariff());
			assertEquals("Загород", text(meter, R.id.tx_status));
			// The out-of-town tariff starts at 200.
			assertEquals("200", text(meter, R.id.tx_price));

			// Advances the main looper by one second before the start and after the GPS fixes, so
			// queued meter updates run before the checks.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			meter.findViewById(R.id.startAndPauseBtn).performClick();
			Location from = BorderJobTest.gps(run, 51.70, 46.00), to = BorderJobTest.gps(run, 51.565, 46.05);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// The second fix falls inside a city range and inside the zone named Аэропорт.
			assertEquals("Саратов", TaximeterData.getCityName());
			assertEquals("Аэропорт", TaximeterData.getZoneName());
			// 200 + 35 р./км + the airport zone's 50
			assertEquals(String.valueOf(Math.round(200 + 35 * from.distanceTo(to) / 1000f + 50)), text(meter, R.id.tx_price));

			// The tariff's script bytes are kept to compare after the restart.
			byte[] exec = TariffStorage.getTariffById(2).exec;
			// The close, the server stop and forget all come before the new launch. The app then
			// can fetch nothing and holds nothing in memory, so everything asserted below comes
			// from files.
			Core.closeApplication();
			run.server.stop();
			forget();
			run.launch();
			run.next(ParkListAct.class);
			assertEquals(1, TariffStorage.getVersion());
			assertArrayEquals(exec, TariffStorage.getTariffById(2).exec);
			assertEquals(1, TariffShifts.getVersion());
			assertEquals(1, ZonesStorage.getZonesVersion());
			assertEquals(1, ZonesStorage.getZonePathsVersion());
			assertEquals("Аэропорт", ZonesStorage.getZoneById(1).name);
			// Zone path cost for (2, 1), read back from the file, must be exactly 150.
			assertEquals(150f, ZonesStorage.getZonePathCost(2, 1), 0);
			assertEquals(1, CityRanges.getVersion());
			// pointInCity returns the range holding this point; its polygon has four points.
			assertEquals(4, CityRanges.pointInCity(51.53, 46.03, CityRanges.getCityRanges()).points.size());
			assertEquals(1, CrewStates.getVersion());
			assertEquals("Перерыв", CrewStates.getStates().get(2).name);
			assertEquals(3, CrewStates.getStates().get(2).id);
		}
	}

	/** What a new process of the app starts with: none of the data above in memory. */
	private static void forget() throws Exception {
		// Versions are set to -1 and the lists emptied, so no data from the first run stays in
		// memory.
		TariffStorage.setVersion(-1);
		ZonesStorage.setZonesVersion(-1);
		ZonesStorage.setZonePathsVersion(-1);
		ZonesStorage.setZones(new ArrayList<>());
		ZonesStorage.setZonePaths(new ArrayList<>());
		// These three classes keep a private static int version with no setter used here, so it is
		// set by reflection; the null target works because the field is static.
		for (Class<?> c : new Class<?>[] { TariffShifts.class, CityRanges.class, CrewStates.class }) {
			Field version = c.getDeclaredField("version");
			version.setAccessible(true);
			version.setInt(null, -1);
		}
		// The tariff list is replaced by reflection too, since TariffStorage's version alone would
		// leave the old tariffs in memory.
		Field tariffs = TariffStorage.class.getDeclaredField("tariffsList");
		tariffs.setAccessible(true);
		tariffs.set(null, new ArrayList<>());
	}

	private static String text(TaximeterAct a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
