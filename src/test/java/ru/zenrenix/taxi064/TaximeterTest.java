package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;
import android.widget.TextView;
import dispatch.TariffAssembler;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxi064.TaximeterData.TaximeterState;
import ru.zenrenix.taxi064.ui.TaximeterAct;

/** D1: the taximeter screen runs the city tariff script on trip time, GPS distance and stoppage. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    private static Location fix(double lat, long time) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(46.0);
        l.setTime(time);
        return l;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void cityTariff() {
        Core.setMainContext(Robolectric.buildActivity(Activity.class).setup().get());
        TariffStorage.Tariff t = new TariffStorage.Tariff();
        t.id = 1;
        t.name = "Город";
        t.exec = TariffAssembler.cityTariff(); // 100 р. + 25 р./км + 5 р./мин простоя
        ArrayList<TariffStorage.Tariff> list = new ArrayList<>();
        list.add(t);
        TariffStorage.setTariffs(list, 1);
        TariffStorage.setMyTariffId(1);
    }

    @Test
    public void meterStartsPausesAndPricesByTheTariffScript() {
        cityTariff();
        Core.setVisibilityPausingBtn(true);
        Core.setVisibilityStopingBtn(true);
        Orders.setCurrentOrderState(Core.OrderState.Border);
        TaximeterData.resetAsBorder(false, false);
        TaximeterData.init();

        TaximeterAct act = Robolectric.buildActivity(TaximeterAct.class).setup().get();
        assertEquals("100", text(act, R.id.tx_price));
        assertEquals("Город", text(act, R.id.tx_status));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        act.findViewById(R.id.startAndPauseBtn).performClick();
        assertEquals(TaximeterState.Started, TaximeterData.getState());
        Location a = fix(51.50, 0), b = fix(51.51, 60000);
        TaximeterData.updateLocation(null, a);
        TaximeterData.updateLocation(a, b);
        assertEquals(51.51f, Core.getInstance().lastLat, 1e-4f); // what Core.SendGPS sends
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        double km = a.distanceTo(b) / 1000.0;
        assertEquals(60, TaximeterData.getTripTimeSec());
        assertEquals(String.valueOf(Math.round(100 + 25 * km)), text(act, R.id.tx_price));

        // pause: the clock stops
        act.findViewById(R.id.startAndPauseBtn).performClick();
        assertEquals(TaximeterState.Stoped, TaximeterData.getState());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(60, TaximeterData.getTripTimeSec());

        // running again in stoppage mode: two minutes of waiting at 5 р./мин
        act.findViewById(R.id.startAndPauseBtn).performClick();
        ((ImgButton) act.findViewById(R.id.stoppingBtn)).doLongClick();
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(120, TaximeterData.getWaitTimeSec());
        assertEquals(String.valueOf(Math.round(100 + 25 * km + 10)), text(act, R.id.tx_price));
    }

    @Test
    public void savedTripIsRestoredOnlyInItsOwnOrderState() {
        cityTariff();
        Orders.setCurrentOrderState(Core.OrderState.Border);
        TaximeterData.resetAsBorder(false, false);
        TaximeterData.init();
        TaximeterData.start();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        TaximeterData.save();

        TaximeterData.reset(); // the process is gone
        TaximeterData.load();
        Orders.setCurrentOrderState(Core.OrderState.Inside); // no current order: not this trip
        TaximeterData.restoreIfNeedSavedTaximeter();
        assertEquals(TaximeterState.None, TaximeterData.getState());

        Orders.setCurrentOrderState(Core.OrderState.Border);
        TaximeterData.restoreIfNeedSavedTaximeter();
        assertEquals(TaximeterState.Started, TaximeterData.getState());
        assertEquals(30, TaximeterData.getTripTimeSec());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(35, TaximeterData.getTripTimeSec());
    }
}
