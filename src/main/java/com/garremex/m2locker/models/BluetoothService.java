package com.garremex.m2locker.models;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garremex.m2locker.GeneralDefine;
import com.garremex.m2locker.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial link to the lock: one RFCOMM socket, connected and read on threads of its own.
 * State 0 idle, 1 connecting, 2 connected. What happens is broadcast with the
 * GeneralDefine.ACTION_BT_* actions.
 */
public class BluetoothService extends Service {
	private static final String TAG = "BluetoothService";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String EXTRA_ADDRESS = "com.garremex.m2locker.EXTRA_ADDRESS";
	public static final String EXTRA_BYTE_ARRAY = "com.garremex.m2locker.EXTRA_BYTE_ARRAY";

	private static BluetoothService mThis = null;
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mAdapter;
	private BluetoothSocket mSocket;
	private Thread mConnectThread;
	private volatile int mState = 0;
	private byte[] mLastCmd;
	private String mAddress;

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static BluetoothService getInstance() {
		return mThis;
	}

	/**
	 * @return false when the phone has no Bluetooth adapter
	 */
	public boolean initialize() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		return mAdapter != null;
	}

	public int getState() {
		return mState;
	}

	/**
	 * The phone's own address as 6 bytes.
	 */
	public byte[] getMyAddress() {
		return Utils.hexToByteArray(mAdapter.getAddress().replace(":", ""));
	}

	/**
	 * The address of the lock that connectToAddress was last given.
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * Connects to the lock at address on a thread; an invalid address is ignored.
	 */
	public synchronized void connectToAddress(final String address) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
		stop();
		mAddress = address;
		mState = 1;
		sendBroadcast(new Intent(GeneralDefine.ACTION_BT_CONNECTING));
		mConnectThread = new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					mAdapter.cancelDiscovery();
					socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect " + address, e);
					socket = null;
				}
				synchronized (BluetoothService.this) {
					if (mConnectThread != this) return;	// stopped meanwhile
					mConnectThread = null;
					if (socket == null) {
						mState = 0;
						sendBroadcast(new Intent(GeneralDefine.ACTION_BT_CONNECT_FAIL));
						return;
					}
					mSocket = socket;
					mState = 2;
					sendBroadcast(new Intent(GeneralDefine.ACTION_BT_CONNECTED).putExtra(EXTRA_ADDRESS, address));
				}
				read(socket);
			}
		};
		mConnectThread.start();
	}

	/**
	 * Broadcasts each read of the socket until the link breaks.
	 */
	private void read(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			while (true) {
				int n = in.read(buffer);
				if (n < 0) throw new IOException("end of stream");
				if (mSocket != socket) return;
				sendBroadcast(new Intent(GeneralDefine.ACTION_BT_RECEIVE).putExtra(EXTRA_BYTE_ARRAY, Arrays.copyOf(buffer, n)));
			}
		} catch (IOException e) {
			synchronized (this) {
				if (mSocket != socket) return;
				mSocket = null;
				mState = 0;
			}
			sendBroadcast(new Intent(GeneralDefine.ACTION_BT_CONNECT_LOST));
		}
	}

	/**
	 * Writes b to the lock and keeps it for reSend().
	 */
	public void write(byte[] b) {
		mLastCmd = b;
		BluetoothSocket socket = mSocket;
		if (socket == null) return;
		try {
			socket.getOutputStream().write(b);
		} catch (IOException e) {
			Log.e(TAG, "write", e);
		}
	}

	/**
	 * Writes the last command again.
	 */
	public void reSend() {
		if (mLastCmd != null) write(mLastCmd);
	}

	/**
	 * Closes the link, or gives up a connection under way, and goes idle.
	 */
	public synchronized void stop() {
		mConnectThread = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
			mSocket = null;
		}
		mState = 0;
	}
}
