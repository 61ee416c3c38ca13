/*
 * Computes a MAC keyed with 32 bytes, through a native context handle. update sends every chunk to
 * the native context. It also buffers the input while the running total still fits in one 8-byte
 * block. digest then hashes that block with a hash adapter for short input, and otherwise takes
 * the native final result. digestBlock sets the key. Both digestBlock and digest call resetState,
 * which clears the buffer and reinitialises the native context with the current key.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostMac extends MessageDigestBase {
	private int algorithmId;
	private long contextHandle = 0;
	private byte[] keyBytes = new byte[32];
	private byte[] bufferBytes = new byte[8];
	private int bufferLength;
	private SBox baseCipher;

	public GostMac(SBox baseCipher) {
		algorithmId = GostParamIds.getParamId(baseCipher);
		contextHandle = CryptoCom.GOSTE_new();
		this.baseCipher = baseCipher;
	}

	@Override
	public void digestBlock(byte[] key) {
		if(keyBytes.length != 32)
			throw new IllegalArgumentException("invalid key length: " + keyBytes.length);
		System.arraycopy(key, 0, keyBytes, 0, keyBytes.length);
		resetState();
	}

	@Override
	public void update(byte[] input, int offset, int length) {
		CryptoCom.GOSTE_mac_update(contextHandle, input, offset, length);
		// inputs of up to one block are also kept for the fallback path in digest()
		if(bufferLength + length <= 8) {
			System.arraycopy(input, offset, bufferBytes, bufferLength, length);
			bufferLength += length;
		} else {
			// Setting 9 marks the buffer as overflowed, so digest takes the native path until
			// resetState sets the length back to 0.
			bufferLength = 9;
		}
	}

	@Override
	public byte[] digest() {
		byte[] result;
		if(bufferLength <= 8) {
			MessageDigestBase hash = new GostHashAdapter(baseCipher);
			hash.digestBlock(keyBytes);
			// All 8 buffer bytes are hashed, so shorter input is padded with the zeros left by
			// resetState.
			hash.update(bufferBytes, 0, bufferBytes.length);
			result = hash.digest();
		} else {
			result = CryptoCom.GOSTE_mac_final(contextHandle);
		}
		resetState();
		return result;
	}

	@Override
	protected void finalize() {
		CryptoCom.GOSTE_free(contextHandle);
		for(int i = 0; i < keyBytes.length; i++) {
			keyBytes[i] = 0;
		}
	}
	
	private void resetState() {
		bufferLength = 0;
		for (int i = 0; i < bufferBytes.length; ++i) {
			bufferBytes[i] = 0;
		}
		CryptoCom.GOSTE_clean(contextHandle);
		CryptoCom.GOSTE_init(contextHandle, 3, 0, keyBytes, null, algorithmId);
	}
}
