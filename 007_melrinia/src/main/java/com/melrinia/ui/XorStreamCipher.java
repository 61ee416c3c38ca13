package com.melrinia.ui;

/**
 * Chains the input in 64-bit blocks through a block cipher (each block is
 * XORed into the state, which is then encrypted) and returns the low
 * 32 bits of the state as a 4-byte checksum.
 */
public final class XorStreamCipher {

	private final IntPairCodec w = new IntPairCodec();

	private final int[][] key;

	/**
	 * Ranges 0 to 56 in steps of 8; bits 0-31 go into the first word and 32-63 into the second.
	 */
	private int buffered; // number of bits buffered in w

	private TwofishCipher executive;

	private boolean initialized = false;

	public XorStreamCipher(SBox box) {
		this.key = box.getTables();
	}

	/**
	 * Sets the block cipher and resets all internal states.
	 */
	public void init(TwofishCipher executive) {
		this.executive = executive;
		reset();
		initialized = true;
	}

	private void reset() {
		w.reset();
		buffered = 0;
	}

	public void processBytes(byte[] in, int off, int len) {
		if (!initialized) {
			throw new IllegalStateException("cipher was not initialized");
		}
		int i = off;
		// Bytes left over from the previous call are topped up first, so data split across calls
		// chains the same as one contiguous call.
		if (buffered != 0) {
			// complete the partially filled buffer first
			while (buffered < 32 && len-- > 0) {
				w.setFirst(w.getFirst() ^ ((int) in[i++] & 0xFF) << buffered);
				buffered += 8;
			}
			while ((buffered < 64) && len-- > 0) {
				w.setSecond(w.getSecond() ^ ((int) in[i++] & 0xFF) << buffered);
				buffered += 8;
			}
			if (buffered == 64) { // if 64bit buffer is full -> encrypt
				executive.processBlock(key, w, w, true);
				buffered = 0;
			}
		}
		if (len > 0) { // fall in if we have data to encrypt...
			// Only whole 8-byte blocks are read here, e.g. len 13 processes 8 bytes and buffers
			// the remaining 5.
			int max = (len & ~7) + i; // len / 8 * 8 + i
			while (i < max) {
				w.setFirst(w.getFirst() ^ (in[i++] & 0xFF |
					(in[i++] & 0xFF) << 8 | (in[i++] & 0xFF) << 16 |
					in[i++] << 24));
				w.setSecond(w.getSecond() ^ (in[i++] & 0xFF |
					(in[i++] & 0xFF) << 8 | (in[i++] & 0xFF) << 16 |
					in[i++] << 24));
				executive.processBlock(key, w, w, true);
			}
			// fill buffer with any partial data
			len &= 7;
			while ((buffered < 32) && (len-- > 0)) {
				w.setFirst(w.getFirst() ^ ((int) in[i++] & 0xFF) << buffered);
				buffered += 8;
			}
			while ((buffered < 64) && (len-- > 0)) {
				w.setSecond(w.getSecond() ^ ((int) in[i++] & 0xFF) << buffered);
				buffered += 8;
			}
		}
	}

	public byte[] finish() {
		if (!initialized) {
			throw new IllegalStateException("cipher was not initialized");
		}
		// A partial last block is encrypted as is, with its unfilled bytes left as they were in
		// the state.
		if (buffered != 0) { // partial filled buffer
			executive.processBlock(key, w, w, true);
		}
		byte[] out = new byte[4];
		out[0] = (byte) w.getFirst();
		out[1] = (byte) (w.getFirst() >> 8);
		out[2] = (byte) (w.getFirst() >> 16);
		out[3] = (byte) (w.getFirst() >> 24);
		// Clears the state so the instance can start a new checksum without calling init again.
		reset();
		return out;
	}
}
