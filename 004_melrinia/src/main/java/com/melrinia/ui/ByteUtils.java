/*
 * Holds shared BigInteger constants and a helper that fits a byte array to an exact length.
 */
package com.melrinia.ui;

import java.math.BigInteger;

public class ByteUtils {
	public static final BigInteger ZERO = new BigInteger("0");

	public static final BigInteger ONE = new BigInteger("1");

	public static final BigInteger TWO = new BigInteger("2");

	private ByteUtils() {}

	public static byte[] padTo(byte[] buf, int length) {
		// A shorter input gets leading zeros; a longer one keeps its last length bytes. For
		// example, 5 bytes padded to 3 copies bytes 2 to 4.
		int offs = length - buf.length;
		byte[] b = new byte[length];
		System.arraycopy(buf, offs < 0 ? -offs : 0, b, offs < 0 ? 0 : offs,
				offs < 0 ? length : buf.length);
		return b;
	}
}
