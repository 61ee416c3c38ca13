package com.melrinia.util;

/**
 * An implementation of {@link ByteProcessor} that helps compressing PowerPC executables.
 */
public final class BcjPowerPcFilter implements ByteProcessor {

	private final boolean encoder;
	private int position;

	/**
	 * Creates a new processor.
	 * @param encoder <code>true</code> to prepare data for compression,
	 *                 <code>false</code> to reverse the effects afterwards.
	 * @param streamOffset the logical position of the input stream within an imaginary whole
	 */
	public BcjPowerPcFilter(boolean encoder, int streamOffset) {
		this.encoder = encoder;
		this.position = streamOffset;
	}
	/**
	 * Returns how many bytes were converted, always a multiple of 4. Any trailing 0-3 bytes are
	 * left for the next call.
	 */
	public int process(byte[] data, int off, int len) {
		int end = off + len - 4;
		int i;
		for (i = off; i <= end; i += 4) {
			// Matches words whose top six bits equal 0x48 >> 2 and whose low two bits are 01. The
			// 24-bit field between them is the displacement.
			if ((data[i] & 0xFC) == 0x48 && (data[i + 3] & 3) == 1) {
				int src = ((data[i] & 3) << 24) |
					((data[i + 1] & 0xFF) << 16) |
					((data[i + 2] & 0xFF) << 8) |
					(data[i + 3] & 0xFC);
				int dest;
				if (encoder) {
					// This turns a relative offset into an absolute one. With position 0x1000, i -
					// off = 8 and src 0x20, dest is 0x1028. Decoding subtracts the same amount.
					dest = src + (position + i - off);
				} else {
					dest = src - (position + i - off);
				}
				data[i] = (byte) (0x48 | ((dest >>> 24) & 0x3));
				data[i + 1] = (byte) (dest >>> 16);
				data[i + 2] = (byte) (dest >>> 8);
				data[i + 3] &= 0x03;
				// Keeps the two low bits of the original word and merges in the low byte of dest.
				data[i + 3] |= dest;
			}
		}
		i -= off;
		position += i;
		return i;
	}

}
