package com.melrinia.security.gost;

/**
 * General-purpose utilities for handling byte arrays and values.
 */
public class ByteUtils {
	private ByteUtils() {
		/* noop */
	}

	/**
	 * Reads an integer value from a byte array (little-endian).
	 */
	public static int readIntLE(byte[] array, int offset) {
		int result = 0;
		result |= array[offset++] & 0xFF;
		result |= (array[offset++] & 0xFF) << 8;
		result |= (array[offset++] & 0xFF) << 16;
		// No mask is needed on the top byte because shifting by 24 discards its sign-extension
		// bits.
		result |= array[offset] << 24;
		return result;
	}

	/**
	 * Writes an integer value to a byte array (little-endian).
	 */
	public static void writeIntLE(int value, byte[] buffer, int offset) {
		// The cast keeps only the low eight bits of each shift, so 0x01020304 is written as 04 03
		// 02 01.
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
		buffer[offset + 2] = (byte) (value >> 16);
		buffer[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * Copies bytes from one array (or a part of it) to another.
	 */
	public static void copyBytes(byte[] in, int inOff, byte[] out, int outOff, int len) {
		for (int i = 0; i < len; i++)
			out[outOff + i] = in[inOff + i];
	}

	/**
	 * Reverses the byte order inside each block of {@code blockSize} bytes.
	 * (Does not do any arithmetic!)
	 */
	public static void reverseBlocks(byte[] in, int inOff, byte[] out, int outOff, int len, int blockSize) {
		if (blockSize <= 1)
			throw new IllegalArgumentException("block size: " + blockSize);
		if ((len % blockSize) != 0)
			throw new IllegalArgumentException("(Length % BlockSize) != 0");
		int inOffFrom = inOff, inOffTo = inOff + (blockSize - 1);
		int outOffFrom = outOff, outOffTo = outOff + (blockSize - 1);
		// For an odd block the middle byte is skipped without being written; with blockSize 3 the
		// step is 2 and out keeps its old middle value.
		int delta = blockSize / 2 + blockSize % 2;
		while (inOffTo < inOff + len) {
			for (int i = 0; i < blockSize / 2; i++) {
				byte b = in[inOffFrom];
				out[outOffFrom++] = in[inOffTo];
				out[outOffTo--] = b;
				inOffFrom += 1;
				inOffTo -= 1;
			}
			outOffFrom += delta;
			outOffTo = outOffFrom + (blockSize - 1);
			inOffFrom += delta;
			inOffTo = inOffFrom + (blockSize - 1);
		}
	}

	/**
	 * Tests whether two parts of byte arrays have the same values.
	 */
	public static boolean equals(byte[] a, int aOff, byte[] b, int bOff, int len) {
		try {
			for (int i = 0; i < len; i++)
				if (a[aOff + i] != b[bOff + i])
					return false;
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Tests whether the first {@code a.length} bytes of both arrays are equal.
	 */
	public static boolean equals(byte[] a, byte[] b) {
		return equals(a, 0, b, 0, a.length);
	}

}
