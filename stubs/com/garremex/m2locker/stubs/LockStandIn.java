package com.garremex.m2locker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.garremex.m2locker.GeneralDefine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the M2 lock, a device these machines lack. It sits on the far end of Robolectric's
 * shared BluetoothSocket, reads the app's commands and answers them from its own small state in
 * the byte protocol of GeneralDefine. Each answer is written on its own, once the app has read
 * the one before.
 *
 * Users are 48-byte records as the lock lists them: type 0, day mask 1, start hh mm 2-3, end hh mm
 * 4-5, phone digit count 6, phone 7-15, address 16-21, name length 22, name 23-47.
 */
public class LockStandIn extends Thread {
	public final List<byte[]> records = new ArrayList<byte[]>();
	public volatile byte lockState = GeneralDefine.RSP_LOCK;
	public String password;
	public byte version = 3;
	public final List<byte[]> got = Collections.synchronizedList(new ArrayList<byte[]>());	// commands as read
	public volatile boolean silent;	// out of reach: reads, answers nothing
	private long clockOffset;		// lock clock minus this machine's, set by CMD_SET_TIME
	private byte[] phone;			// the address the phone gave with CMD_BD
	private boolean newPassword;	// CMD_CHANGE_PW accepted the old password
	private boolean settingUp;		// first-time setup under way

	private final InputStream in;	// what the app writes
	private final OutputStream out;	// what the app reads
	private final InputStream appIn;
	private boolean busy;

	public LockStandIn(BluetoothSocket socket) throws IOException {
		in = shadowOf(socket).getOutputStreamSink();
		out = shadowOf(socket).getInputStreamFeeder();
		appIn = socket.getInputStream();
		setDaemon(true);
	}

	/**
	 * A user record with all days and the whole day allowed.
	 */
	public static byte[] record(int type, byte[] address, String phoneDigits, String name) {
		byte[] r = new byte[48];
		r[0] = (byte) type;
		r[1] = 0x7f;
		r[6] = (byte) phoneDigits.length();
		for (int i = 0; i < phoneDigits.length(); i++) {
			r[7 + i / 2] |= (phoneDigits.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0);
		}
		System.arraycopy(address, 0, r, 16, 6);
		r[22] = (byte) name.length();
		System.arraycopy(name.getBytes(), 0, r, 23, name.length());
		return r;
	}

	/**
	 * True while a command is unread or unanswered, or an answer unread by the app.
	 */
	public synchronized boolean busy() throws IOException {
		return busy || in.available() > 0 || appIn.available() > 0;
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		try {
			while (true) {
				while (in.available() == 0) sleep(2);
				int n;
				synchronized (this) {
					busy = true;
					n = in.read(buf);
				}
				for (int i = 0; i < n; ) {
					i += command(Arrays.copyOfRange(buf, i, n));
				}
				synchronized (this) {
					busy = false;
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app's side of the socket is gone
		}
	}

	/**
	 * Answers the first command in m.
	 * @return its length
	 */
	private int command(byte[] m) throws IOException, InterruptedException {
		if (m.length < 3 || m[0] != GeneralDefine.M2LOCK_HEAD || m[1] != (byte) ~m[2]) {
			answer(GeneralDefine.RSP_RESEND);
			return m.length;
		}
		byte op = m[1];
		int len = length(m);
		if (len > m.length) {
			answer(GeneralDefine.RSP_RESEND);
			return m.length;
		}
		got.add(Arrays.copyOf(m, len));
		if (silent) return len;
		byte[] p = Arrays.copyOfRange(m, 3, len);
		if (phone == null && op != 0x08) {
			answer(GeneralDefine.RSP_ASK_BD);
			return len;
		}
		switch (op) {
			case 0x08:	// CMD_BD
				phone = p;
				if (find(1) == null) {
					settingUp = true;
					answer(GeneralDefine.RSP_ASK_MASTER_PW);
				} else {
					answerUserType();
				}
				break;
			case 0x09:	// CMD_MASTER_PW
				if (!settingUp && !newPassword) {
					answer(GeneralDefine.RSP_PW_ERROR);
					break;
				}
				password = new String(p, 1, p[0]);
				newPassword = false;
				answer(GeneralDefine.RSP_PW_SAVED);
				if (settingUp && find(1) == null) {
					records.add(record(1, phone, "", "Master"));
					answer(GeneralDefine.RSP_ASK_BK_BD);
				}
				break;
			case 0x0a:	// CMD_BK_BD
			case 0x13:	// CMD_CHANGE_BK
				if (Arrays.equals(p, address(find(1)))) {
					answer(GeneralDefine.RSP_BK_IS_MASTER);
				} else if (op == 0x13 && Arrays.equals(p, address(find(2)))) {
					answer(GeneralDefine.RSP_BD_EXIST, (byte) 2);
				} else {
					records.remove(find(2));
					records.add(record(2, p, "", "Backup"));
					answer(GeneralDefine.RSP_BK_CHANGED);
					if (settingUp) {
						settingUp = false;
						answerUserType();
					}
				}
				break;
			case 0x12:	// CMD_PW_TO_CFG
				answer(passwordIs(p) ? GeneralDefine.RSP_PW_ACP_TO_CFG : GeneralDefine.RSP_PW_ERROR);
				break;
			case 0x0e:	// CMD_CHANGE_PW
				newPassword = passwordIs(p);
				answer(newPassword ? GeneralDefine.RSP_ASK_MASTER_PW : GeneralDefine.RSP_PW_ERROR);
				break;
			case 0x0c:	// CMD_BK_TO_MASTER
				byte[] backup = find(2);
				if (!passwordIs(p) || !Arrays.equals(phone, address(backup))) {
					answer(GeneralDefine.RSP_PW_ERROR);
					break;
				}
				records.remove(find(1));
				backup[0] = 1;
				answerUserType();
				break;
			case 0x02:	// CMD_OPEN
			case 0x01:	// CMD_LOCK
			case 0x03:	// CMD_CHECK
				byte[] u = user(phone);
				if (u == null ? op != 0x03 : !mayAccess(u)) {	// a phone it doesn't know may only check
					answer(GeneralDefine.RSP_ACCESS_DENIED);
					break;
				}
				if (op == 0x02) lockState = GeneralDefine.RSP_OPEN;
				if (op == 0x01) lockState = GeneralDefine.RSP_LOCK;
				answer(lockState);
				break;
			case 0x0f:	// CMD_SET_TIME yy mm dd weekday hh mm ss
				Calendar c = Calendar.getInstance();
				c.set(2000 + bcd(p[0]), bcd(p[1]) - 1, bcd(p[2]), bcd(p[4]), bcd(p[5]), bcd(p[6]));
				clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
				answer(GeneralDefine.RSP_SET_RTC);
				break;
			case 0x14:	// CMD_VERSION
				answer(GeneralDefine.RSP_VERSION, version);
				break;
			case 0x06:	// CMD_LIST
				for (byte[] r : new ArrayList<byte[]>(records)) write(r);
				answer(GeneralDefine.RSP_LIST_DONE);
				break;
			case 0x05:	// CMD_ADD digits phone(9) address(6) name-length name(25)
				byte[] address = Arrays.copyOfRange(p, 10, 16);
				if (user(address) != null) {
					answer(GeneralDefine.RSP_BD_EXIST, GeneralDefine.TYPE_END_USER);
					break;
				}
				byte[] r = new byte[48];
				r[0] = GeneralDefine.TYPE_END_USER;
				r[1] = 0x7f;
				System.arraycopy(p, 0, r, 6, 42);
				records.add(r);
				answer(GeneralDefine.RSP_ADDED);
				break;
			case 0x07:	// CMD_DEL address
				records.remove(user(p));
				answer(GeneralDefine.RSP_DELETED);
				break;
			case 0x10:	// CMD_SET_ACC_TIME address days sh sm eh em
				u = user(Arrays.copyOf(p, 6));
				if (u != null) System.arraycopy(p, 6, u, 1, 5);
				answer(GeneralDefine.RSP_SET_ACCESS);
				break;
			default:
				answer(GeneralDefine.RSP_RESEND);
		}
		return len;
	}

	/**
	 * A command's length from its opcode; CMD_VERSION comes with or without the address.
	 */
	private static int length(byte[] m) {
		switch (m[1]) {
			case 0x06: return 4;
			case 0x05: return 45;
			case 0x0f: return 10;
			case 0x10: return 14;
			case 0x09: case 0x0c: case 0x0e: case 0x12: return m.length > 3 ? 4 + m[3] : 4;
			case 0x14: return m.length >= 9 && m[3] != GeneralDefine.M2LOCK_HEAD ? 9 : 3;
			default: return 9;
		}
	}

	private void answerUserType() throws IOException, InterruptedException {
		byte[] r = user(phone);
		answer(GeneralDefine.RSP_USER_TYPE, r == null ? new byte[6] : Arrays.copyOf(r, 6));
	}

	/**
	 * Masters and backups always; end users on their days, between start and end when they differ.
	 */
	private boolean mayAccess(byte[] r) {
		if (r[0] != GeneralDefine.TYPE_END_USER) return true;
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		if ((r[1] & (1 << (now.get(Calendar.DAY_OF_WEEK) - 1))) == 0) return false;
		int start = bcd(r[2]) * 60 + bcd(r[3]), end = bcd(r[4]) * 60 + bcd(r[5]);
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return start == end || (minute >= start && minute < end);
	}

	private boolean passwordIs(byte[] p) {
		return password != null && password.equals(new String(p, 1, p[0]));
	}

	private byte[] find(int type) {
		for (byte[] r : records) if (r[0] == type) return r;
		return null;
	}

	private byte[] user(byte[] address) {
		for (byte[] r : records) if (Arrays.equals(address(r), address)) return r;
		return null;
	}

	private static byte[] address(byte[] r) {
		return r == null ? null : Arrays.copyOfRange(r, 16, 22);
	}

	private static int bcd(byte b) {
		return (b >> 4 & 0x0f) * 10 + (b & 0x0f);
	}

	private void answer(byte rsp, byte... payload) throws IOException, InterruptedException {
		byte[] m = new byte[3 + payload.length];
		m[0] = GeneralDefine.M2LOCK_HEAD;
		m[1] = rsp;
		m[2] = (byte) ~rsp;
		System.arraycopy(payload, 0, m, 3, payload.length);
		write(m);
	}

	private void write(byte[] m) throws IOException, InterruptedException {
		for (int i = 0; i < 1000 && appIn.available() > 0; i++) sleep(2);
		out.write(m);
		out.flush();
	}
}
