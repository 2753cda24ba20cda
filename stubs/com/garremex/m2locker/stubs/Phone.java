package com.garremex.m2locker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garremex.m2locker.models.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/**
 * STAND-IN for the host's part, which Robolectric leaves to the caller: the phone's Bluetooth
 * address, a paired lock with the lock stand-in on its socket, BluetoothService handed to
 * bindService, and time passing on the main looper while the link's threads work.
 */
public class Phone {
	public static final String ADDRESS = "11:22:33:44:55:66";
	public static final byte[] ADDRESS_BYTES = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
	public static final String LOCK = "00:11:22:AA:BB:CC";

	public static LockStandIn lock;

	/**
	 * Sets the phone up and starts a new lock stand-in, with no master yet.
	 */
	public static LockStandIn start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(ADDRESS);
		BluetoothDevice device = adapter.getRemoteDevice(LOCK);
		shadowOf(device).setName("M2 Lock");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothService.class), service.onBind(null));
		return plugLock();
	}

	/**
	 * A new lock stand-in on a new socket, as the old one is closed once the app disconnects.
	 */
	public static LockStandIn plugLock() throws Exception {
		if (lock != null) lock.interrupt();
		ShadowBluetoothDevice.reset();
		lock = new LockStandIn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		lock.start();
		return lock;
	}

	/**
	 * Launches the next activity that from started, as the host would.
	 */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
	}

	/**
	 * Lets ms of main-looper time pass, half a second at a time, each step once the lock and the
	 * link are quiet.
	 */
	public static void run(long ms) throws Exception {
		settle();
		for (long t = 0; t < ms; t += 500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, ms - t)));
			settle();
		}
	}

	/**
	 * Runs what is due on the main looper until the lock has answered and the app has read it all.
	 */
	public static void settle() throws Exception {
		for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = lock != null && lock.busy();
			Thread.sleep(5);
			quiet = busy ? 0 : quiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
