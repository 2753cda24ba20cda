/*
 * Shows a tappable list of Bluetooth devices: first the address passed in (if it is valid), then
 * the bonded devices, then whatever discovery reports, with each address listed once. A receiver
 * registered in onCreate and removed in onDestroy passes found devices to addDevice and handles
 * the end of discovery. A tap cancels discovery, hands the address on according to mAddress, and
 * finishes the screen.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garremex.m2locker.models.BluetoothService;

import java.util.ArrayList;

/**
 * Lists the paired locks and those that discovery finds. The "address" extra says what a tap
 * does: "" or a full address connects to the lock (that address listed first), "ScanUser"
 * returns it as "UserAddress", "ScanBackup" broadcasts it as "BackupAddress".
 */
public class DeviceListActivity extends Activity {
	/**
	 * Points at the open list from onCreate until onDestroy, and is null at any other time.
	 */
	public static DeviceListActivity da = null;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;
	/**
	 * Holds the row addresses in row order, so a click position indexes it directly. The "none
	 * found" row is never in it.
	 */
	private ArrayList<String> mAddresses = new ArrayList<String>();
	private String mAddress;

	public static void startActivity(Context context, String address) {
		Intent intent = new Intent(context, DeviceListActivity.class);
		intent.putExtra("address", address);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		da = this;
		// Any exit other than a ScanUser pick reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
		mAddress = getIntent().getStringExtra("address");
		if (mAddress == null) mAddress = "";

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView listView = (ListView) findViewById(R.id.new_devices);
		listView.setAdapter(mDevicesArrayAdapter);
		listView.setOnItemClickListener(mDeviceClickListener);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// This address is added before the bonded devices, so it is row 0. If it is also bonded,
		// addDevice skips the second copy.
		if (BluetoothAdapter.checkBluetoothAddress(mAddress)) {
			addDevice(mBtAdapter.getRemoteDevice(mAddress));
		}
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		setTitle(R.string.scanning);
		// Cancelling first restarts a discovery that is already running.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		// Discovery belongs to the adapter rather than to this screen, so it must be stopped here.
		// Unregistering pairs with the registerReceiver call in onCreate.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
		da = null;
		super.onDestroy();
	}

	private void addDevice(BluetoothDevice device) {
		if (mAddresses.contains(device.getAddress())) return;
		mAddresses.add(device.getAddress());
		// Drops the placeholder when discovery ended empty and a device turned up later.
		mDevicesArrayAdapter.remove(getString(R.string.none_found));
		String name = device.getName();
		// For example "Lock\n00:11:22:AA:BB:CC", or the address alone when the name is null.
		mDevicesArrayAdapter.add((name == null ? "" : name + "\n") + device.getAddress());
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (position >= mAddresses.size()) return;	// the "none found" row
			String address = mAddresses.get(position);
			mBtAdapter.cancelDiscovery();
			if ("ScanUser".equals(mAddress)) {
				setResult(Activity.RESULT_OK, new Intent().putExtra("UserAddress", address));
			} else if ("ScanBackup".equals(mAddress)) {
				sendBroadcast(new Intent(GeneralDefine.ACTION_BACKUP_BD).putExtra("BackupAddress", address));
			} else {
				BluetoothService.getInstance().connectToAddress(address);
			}
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				addDevice(device);
			} else {
				setTitle(R.string.select_device);
				// The placeholder is added only when there are no address rows, so its position
				// equals mAddresses.size() and onItemClick ignores it.
				if (mAddresses.isEmpty()) mDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
