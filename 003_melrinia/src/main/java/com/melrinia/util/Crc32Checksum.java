package com.melrinia.util;

import java.util.zip.CRC32;

/**
 * Checksum implementation backed by {@link CRC32}.
 */
public class Crc32Checksum extends Checksum {
	private final CRC32 crc = new CRC32();
	
	/**
	 * Constructor for the default parameters: size = 4 bytes, name CRC32.
	 */
	public Crc32Checksum() {
		super();
		size = 4;
		name = "CRC32";
	}
	
	/**
	 * Updates checksum by bytes.
	 * 
	 * @param b
	 *          bytes
	 * @param off
	 *          offset of input data
	 * @param len
	 *          bytes count
	 */
	@Override
	public void update(byte[] b, int off, int len) {
		crc.update(b, off, len);
	}
	
	/**
	 * Returns the current checksum and resets it.
	 * 
	 * @return the checksum as 4 bytes, least significant byte first
	 */
	@Override
	public byte[] getDigestBytes() {
		long value = crc.getValue();
		// Bytes go out least significant first: a CRC of 0x11223344 yields 44 33 22 11.
		byte[] result = { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
		// The reset makes the next digest cover only bytes passed to update afterwards.
		crc.reset();
		return result;
	}
	
}
