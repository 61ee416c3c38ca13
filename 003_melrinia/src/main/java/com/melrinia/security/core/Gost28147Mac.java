/*
 * Computes a 4-byte MAC: each 8-byte chunk of input, read little-endian into two 32-bit words, is
 * XORed into a running state, which then goes through the engine's processHalfBlock. Call init
 * before update and doFinal. update accepts data split any way, holding a partial chunk inside the
 * state. doFinal flushes, outputs and resets.
 */
package com.melrinia.security.core;

/**
 * Message authentication code generator.
 * <p>The MAC for a message is 4 bytes long.</p>
 */
public final class Gost28147Mac {

	/**
	 * Lookup tables built once from the S-box and reused by every processHalfBlock call.
	 */
	private int[][] subkeys;
	private IntPair state = new IntPair();
	private ContentEncryptionInfo macEngine;
	private boolean initialized = false;
	/**
	 * Bits of a partial chunk already XORed into state, 0 to 56 in steps of 8.
	 */
	private int bufferLength;

	/**
	 * Create generator and allocate required buffers.
	 * 
	 * @param   	sbox 		substitution box used to build lookup tables
	 */

	public Gost28147Mac(SBox sbox) {
		subkeys = sbox.buildLookupTables();
	}

    public final void init(ContentEncryptionInfo key) {
        this.macEngine = key;
        reset();
        initialized = true;
    }

	private void reset() {
		state.clear();
		bufferLength = 0;
	}

	public final void update(byte[] b, int off, int len) {
		if (!initialized)
			throw new IllegalStateException("cipher was not initialized");

		int pos = off;
		// Completes a chunk left partial by an earlier call, e.g. 3 pending bytes take one more
		// into low, then four into high.
		if (bufferLength != 0) {
			while ((bufferLength < 4 * 8) && (len-- > 0)) {
				state.setLow(state.getLow() ^ (b[pos++] & 0xFF) << bufferLength);
				bufferLength += 8;
			}
			while ((bufferLength < 8 * 8) && (len-- > 0)) {
				state.setHigh(state.getHigh() ^ (b[pos++] & 0xFF) << bufferLength);
				bufferLength += 8;
			}
			if (bufferLength == 8 * 8) {
	            macEngine.processHalfBlock(subkeys, state, state, true);
				bufferLength = 0;
			}
		}
		if (len > 0) {
			// Whole chunks only, e.g. len 13 gives 8 here and 5 buffered below.
			int blocks = (len & ~7);
			for (int i = pos, maxPos = pos + blocks; i < maxPos; ) {
				state.setLow(state.getLow() ^
						(b[i++] & 0xFF | (b[i++] & 0xFF) << 8 | (b[i++] & 0xFF) << 16 | b[i++] << 24));
				state.setHigh(state.getHigh() ^
						(b[i++] & 0xFF | (b[i++] & 0xFF) << 8 | (b[i++] & 0xFF) << 16 | b[i++] << 24));
	            macEngine.processHalfBlock(subkeys, state, state, true);
			}
			pos += blocks;
			int l = (len & 7);
			while ((bufferLength < 4 * 8) && (l-- > 0)) {
				state.setLow(state.getLow() ^ (b[pos++] & 0xFF) << bufferLength);
				bufferLength += 8;
			}
			while ((l-- > 0)) {
				state.setHigh(state.getHigh() ^ (b[pos++] & 0xFF) << bufferLength);
				bufferLength += 8;
			}
		}
	}

	public final byte[] doFinal() {
		if (!initialized)
			throw new IllegalStateException("cipher was not initialized");
	
		byte[] result;
		// Unfilled bytes of a partial chunk act as zeros, being never XORed in.
		if (bufferLength != 0) 
            macEngine.processHalfBlock(subkeys, state, state, true);

        result = new byte[4];
        result[0] = (byte) state.getLow();
        result[1] = (byte) (state.getLow() >> 8);
        result[2] = (byte) (state.getLow() >> 16);
        result[3] = (byte) (state.getLow() >> 24);

        reset();
        return result;
	}
}
