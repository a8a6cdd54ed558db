package ru.zenrenix.taxi064;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import dispatch.TariffAssembler;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** D6: the bill screen's printer search picks a paired printer, and "print" sends it the script's receipt. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void pickedPrinterReceivesTheReceipt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Core.setMainContext(Robolectric.buildActivity(Activity.class).setup().get());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usePrinter", true).commit();
        Preferences.startUp();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setBondedDevices(new HashSet<>(Collections.singleton(printer)));

        TariffStorage.Tariff t = new TariffStorage.Tariff();
        t.id = 1;
        t.name = "Город";
        t.exec = TariffAssembler.cityTariff();
        ArrayList<TariffStorage.Tariff> list = new ArrayList<>();
        list.add(t);
        TariffStorage.setTariffs(list, 1);
        TariffStorage.setMyTariffId(1);
        Orders.setCurrentOrderState(Core.OrderState.Border);
        TaximeterData.resetAsBorder(false, false);
        TaximeterData.init();
        TaximeterData.start();
        TaximeterData.terminate();

        BillAct bill = Robolectric.buildActivity(BillAct.class).setup().get();
        bill.findViewById(R.id.search_printer).performClick();
        Intent pick = shadowOf(bill).getNextStartedActivity();
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        for (int n = 0; n < 100 && BillAct.sBTSocket == null; n++)
            Thread.sleep(20);
        ShadowLooper.idleMainLooper();

        bill.findViewById(R.id.print_current_order).performClick();
        byte[] expected = "Город\nИтого: 100 р.\n".getBytes("windows-1251");
        byte[] sent = new byte[expected.length];
        new DataInputStream(shadowOf(BillAct.sBTSocket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(expected, sent);
    }
}
