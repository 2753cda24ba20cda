package com.garremex.m2locker.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Byte and hex conversions for the lock's messages, and the shared progress dialog.
 */
public class Utils {

	/**
	 * "0a1B" gives {0x0a, 0x1b}: two hex digits a byte, either case.
	 */
	public static byte[] hexToByteArray(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * {0x0a, 0x1b} gives "0A1B".
	 */
	public static String byteArrayToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Six address bytes as "AA:BB:CC:DD:EE:FF".
	 */
	public static String byteArrayToBDHex(byte[] bd) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bd.length; i++) {
			if (i > 0) sb.append(':');
			sb.append(String.format("%02X", bd[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * a followed by b.
	 */
	public static byte[] btyeArrayCombine(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * A spinner that the user may cancel; the caller shows it.
	 */
	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}
}
