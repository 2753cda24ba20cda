/*
 * Checks Utils' hex conversions both ways and byte-array joining on one six-byte sample.
 */
package com.garremex.m2locker.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void hexAndAddressConversions() {
		byte[] b = {0x0a, (byte) 0xbc, 0x00, (byte) 0xff, 0x12, (byte) 0x80};
		// Parsing accepts mixed case, while both writers give upper case, the BD form with colons.
		assertArrayEquals(b, Utils.hexToByteArray("0aBC00fF1280"));
		assertEquals("0ABC00FF1280", Utils.byteArrayToHex(b));
		assertEquals("0A:BC:00:FF:12:80", Utils.byteArrayToBDHex(b));
		assertArrayEquals(new byte[] {1, 2, 3}, Utils.btyeArrayCombine(new byte[] {1}, new byte[] {2, 3}));
	}
}
