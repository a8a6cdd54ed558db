/*
 * Lists bonded Bluetooth devices at once and adds unbonded ones found by discovery. Each row holds
 * a name and an address separated by a newline. A tap parses the address back out of the row,
 * opens an RFCOMM socket on a background thread and, once connected, swaps it into
 * BillAct.sBTSocket. The broadcast receiver registered in onCreate feeds discovery results and is
 * unregistered in onDestroy.
 */
package ru.zenrenix.taxi064;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Выбор Bluetooth-принтера для печати чека: сопряжённые и найденные устройства; выбранное
 * подключается (SPP) и становится BillAct.sBTSocket.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Standard Serial Port Profile service UUID used to open the printer's RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevices;
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_device_list);
		setTitle(R.string.select_device);

		mPairedDevices = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);
		ListView paired = (ListView) findViewById(R.id.paired_devices);
		paired.setAdapter(mPairedDevices);
		paired.setOnItemClickListener(mDeviceClickListener);
		ListView found = (ListView) findViewById(R.id.new_devices);
		found.setAdapter(mNewDevices);
		found.setOnItemClickListener(mDeviceClickListener);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The scan button hides itself, so discovery can be started only once per visit to
				// this screen.
				v.setVisibility(View.GONE);
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before any scan can start, so no found-device broadcast is
		// missed.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the bonded set is treated as empty, and only the none-paired
		// placeholder is shown.
		Set<BluetoothDevice> bonded = mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
		if (bonded != null && bonded.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : bonded)
				mPairedDevices.add(device.getName() + "\n" + device.getAddress());
		} else {
			// The placeholder has no newline, which is how the click listener ignores it.
			mPairedDevices.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs system-wide and would go on after the activity is gone unless it is
		// cancelled here.
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (mBtAdapter == null)
			return;
		// A scan that is already running is cancelled first, so startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = (String) av.getItemAtPosition(position);
			// строка "имя\nадрес"; строки "нет устройств" адреса не содержат
			if (mBtAdapter == null || info.indexOf('\n') < 0)
				return;
			// Discovery is stopped before connecting because an active scan slows down or disrupts
			// RFCOMM connections.
			mBtAdapter.cancelDiscovery();
			final BluetoothDevice device = mBtAdapter.getRemoteDevice(info.substring(info.indexOf('\n') + 1));
			// connect() blocks, so it runs off the UI thread. The activity finishes right away,
			// and the result arrives only as a toast.
			new Thread(new Runnable() {
				public void run() {
					try {
						BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						socket.connect();
						// The old socket is closed only after the new one has connected; if
						// connecting fails, the previous socket stays in BillAct.sBTSocket.
						if (BillAct.sBTSocket != null)
							BillAct.sBTSocket.close();
						BillAct.sBTSocket = socket;
						showToast(R.string.success);
					} catch (IOException e) {
						Logger.error("DeviceListActivity connect " + e.toString());
						showToast(R.string.error_cre_stream);
					}
				}
			}).start();
			finish();
		}
	};

	/**
	 * The connect thread calls this, so the toast is posted to the UI thread.
	 */
	private void showToast(final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				Core.showToast(id);
			}
		});
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so only unbonded ones are
				// added here.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The none-found placeholder is added only when discovery ended with no new rows.
				if (mNewDevices.getCount() == 0)
					mNewDevices.add(getString(R.string.none_found));
			}
		}
	};
}
