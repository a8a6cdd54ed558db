package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxi064.ui.TaximeterAct;

/**
 * D2: after login the app fetches the tariffs, the tariff shift, zones, zone paths and city ranges
 * the stand-in sends, keeps them in their files; the shift script picks the tariff by the city
 * range, and the tariff script adds the zone's cost.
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
			for (String file : new String[] { "Tariffs.dat", "tariffShifts.dat", "Zones.dat", "cities.dat" })
				assertTrue(file, run.app.getFileStreamPath(file).length() > 0);
			// out of the city's range: the shift script picks the out-of-town tariff
			assertEquals(2, TaximeterData.getBorderOrderTariff());
			assertEquals("Загород", text(meter, R.id.tx_status));
			assertEquals("200", text(meter, R.id.tx_price));

			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			meter.findViewById(R.id.startAndPauseBtn).performClick();
			Location from = BorderJobTest.gps(run, 51.70, 46.00), to = BorderJobTest.gps(run, 51.565, 46.05);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals("Саратов", TaximeterData.getCityName());
			assertEquals("Аэропорт", TaximeterData.getZoneName());
			// 200 + 35 р./км + the airport zone's 50
			assertEquals(String.valueOf(Math.round(200 + 35 * from.distanceTo(to) / 1000f + 50)), text(meter, R.id.tx_price));
		}
	}

	private static String text(TaximeterAct a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
