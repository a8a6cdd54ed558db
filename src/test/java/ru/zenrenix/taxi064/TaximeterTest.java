/*
 * Checks taximeter state and tariff-shift timing without the server. cityTariff installs a single
 * assembled tariff through TariffStorage. The first test runs the meter, saves it, wipes it and
 * loads it back, to show that the restore depends on the current order state. The second test sets
 * a pre-order as TariffShifts' selected order and reads SourceTime through
 * TariffShiftExtReadWriter.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import dispatch.TariffAssembler;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxi064.TaximeterData.TaximeterState;

/** The taximeter's save/restore rule and the tariff shift's order time (the D1 job itself: TaximeterJobTest). */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    /**
     * Sets a main context first, then builds tariff 1's executable script from source, so the
     * meter can price without a server; tariff 1 is both the list's tariff and the driver's own.
     */
    private static void cityTariff() {
        Core.setMainContext(Robolectric.buildActivity(Activity.class).setup().get());
        TariffStorage.Tariff t = new TariffStorage.Tariff();
        t.id = 1;
        t.name = "Город";
        t.exec = TariffAssembler.assemble(TariffAssembler.tariffSource("Город", 100, 25, 0, 5)); // 100 р. + 25 р./км + 5 р./мин простоя
        ArrayList<TariffStorage.Tariff> list = new ArrayList<>();
        list.add(t);
        TariffStorage.setTariffs(list, 1);
        TariffStorage.setMyTariffId(1);
    }

    @Test
    public void savedTripIsRestoredOnlyInItsOwnOrderState() {
        cityTariff();
        Orders.setCurrentOrderState(Core.OrderState.Border);
        // The meter is prepared as a border trip, initialised and then started, in that order,
        // before any time passes.
        TaximeterData.resetAsBorder(false, false);
        TaximeterData.init();
        TaximeterData.start();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // The meter is saved after 30 seconds of running, so a correct restore must bring back
        // exactly 30.
        TaximeterData.save();

        TaximeterData.reset(); // the process is gone
        TaximeterData.load();
        Orders.setCurrentOrderState(Core.OrderState.Inside); // no current order: not this trip
        // The saved trip was made in Border state, so with the order state at Inside the restore
        // leaves the meter at None.
        TaximeterData.restoreIfNeedSavedTaximeter();
        assertEquals(TaximeterState.None, TaximeterData.getState());

        Orders.setCurrentOrderState(Core.OrderState.Border);
        TaximeterData.restoreIfNeedSavedTaximeter();
        // Back in Border state the same saved data restores the meter, already running.
        assertEquals(TaximeterState.Started, TaximeterData.getState());
        assertEquals(30, TaximeterData.getTripTimeSec());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The restored meter keeps counting: five more seconds of looper time raise 30 to 35.
        assertEquals(35, TaximeterData.getTripTimeSec());
    }

    /** The tariff shift script reads a pre-order's own time (wall clock, in seconds) as Now / SourceTime. */
    @Test
    public void preOrderTimeSelectsTheTariffShift() throws Exception {
        OrderListItem pre = new OrderListItem();
        pre.preTime = "20.12.26 07:30";
        // The pre-time string is parsed in the JVM's default zone, so preTimeMsec is an instant
        // that depends on that zone.
        pre.preTimeMsec = new SimpleDateFormat("dd.MM.yy HH:mm").parse(pre.preTime).getTime();
        TariffShifts.orderForSelectTariff = pre;
        // The expected value reads the same wall-clock fields as UTC, so SourceTime must be those
        // fields in seconds, whatever the default zone is.
        long wallClock = LocalDateTime.of(2026, 12, 20, 7, 30).toEpochSecond(ZoneOffset.UTC);
        assertEquals(wallClock, new TariffShiftExtReadWriter().onReadI("SourceTime", ""));
        // The static selection is cleared so later tests do not see this pre-order.
        TariffShifts.orderForSelectTariff = null;
    }
}
