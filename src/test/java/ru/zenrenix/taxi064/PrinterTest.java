/*
 * Drives the app through DriverApp from launch to a trip's bill with one bonded Bluetooth device,
 * picks that device in DeviceListActivity and checks the exact bytes the print button writes.
 * Permissions, the usePrinter preference and the bonded set are all in place before launch, so the
 * app starts with them. BillAct.sBTSocket is a static shared by BillAct and the test: the pick
 * sets it, and printing and reading both go through it.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.widget.ListView;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxi064.ui.TaximeterAct;

/** D6: on the bill of a trip the printer search picks a paired printer, and "print" sends it the tariff script's receipt. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	@Test
	public void pickedPrinterReceivesTheReceipt() throws Exception {
		try (DriverApp run = new DriverApp()) {
			shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("usePrinter", true).commit();
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice printer = bt.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(bt).setBondedDevices(new HashSet<>(Collections.singleton(printer)));
			run.launch();
			TaximeterAct meter = BorderJobTest.startBorder(run, run.next(ParkListAct.class), "Город/загород", 51.53, 46.03);
			((ImgButton) meter.findViewById(R.id.calcBtn)).doLongClick();
			BillAct bill = run.next(BillAct.class);

			bill.findViewById(R.id.search_printer).performClick();
			DeviceListActivity devices = run.next(DeviceListActivity.class);
			ListView paired = devices.findViewById(R.id.paired_devices);
			// performItemClick needs a row view, so row 0 is built from the list's own adapter; it
			// is the only bonded device set above.
			paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
			// The test polls up to 2000 ms for the socket to appear before it prints.
			run.await("the printer's socket", 2000, () -> BillAct.sBTSocket != null);

			bill.findViewById(R.id.print_current_order).performClick();
			// The expected receipt is encoded in windows-1251: the tariff line, then the total,
			// each ending in a newline. Its length sizes the read below.
			byte[] expected = "Город\nИтого: 100 р.\n".getBytes("windows-1251");
			byte[] sent = new byte[expected.length];
			// readFully takes exactly expected.length bytes from what the shadow socket received
			// and does not return with fewer.
			new DataInputStream(shadowOf(BillAct.sBTSocket).getOutputStreamSink()).readFully(sent);
			assertArrayEquals(expected, sent);
		}
	}
}
