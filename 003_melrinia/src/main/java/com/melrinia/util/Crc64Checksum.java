/*
 * Computes a table-driven 64-bit CRC. update folds byte ranges into the running crc, and
 * getDigestBytes inverts it, returns it and resets it for the next message.
 */
package com.melrinia.util;

/**
 * An implementation of the CRC-64 checksum algorithm.
 */
public class Crc64Checksum extends Checksum {
	private static final long serialVersion = -3932672073523589310L;
	private static final long[] CRC_TABLE = new long[256];
	private long crc = 0xffffffffffffffffL;
	static {
		// Each entry is its byte value after eight right shifts, with the constant XORed in
		// whenever the low bit is set.
		for (int i = 0; i < CRC_TABLE.length; i++) {
			long l = (long)i;
			for (int j = 0; j < 8; j++) {
				if ((l & 1L) == 1L) {
					l = (0xC96C5795D7870F42L ^ (l >>> 1));
				}else {
					l = (l >>> 1);
				}
				CRC_TABLE[i] = l;
			}
		}		
	}

	public Crc64Checksum() {
		this.size = 8;
		name = "CRC64";
	}

	@Override
	public void update(byte[] b, int off, int len) {
		final int l = off + len;
		for (int i = off; i < l;) {
			crc = CRC_TABLE[(b[i++] ^ (int)crc) & 0xff] ^ (crc >>> 8);
		}
	}

	@Override
	public byte[] getDigestBytes() {
		long value = ~crc;
		crc = 0xffffffffffffffffL;
		byte[] bResult = new byte [8];
		// The bytes come out little-endian: byte i holds bits 8i to 8i+7 of the inverted value.
		for (int i = 0; i < bResult.length; ++i) {
			bResult[i] = (byte)(value >> (8*i));
		}
		return bResult;
	}
}
