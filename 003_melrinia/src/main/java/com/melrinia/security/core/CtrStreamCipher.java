/*
 * Runs a wrapped block cipher in counter mode: the keystream is the wrapped cipher's output on a
 * counter, XORed with the data, so encrypting and decrypting are the same operation. The keying
 * method sets the counter to the sync value and must be called before any block is processed.
 */
package com.melrinia.security.core;

final class CtrStreamCipher implements BlockCipher {
	
	private final BlockCipher cipher;
	private boolean initialized = false;
	private int blockSize;
	private byte[] iv;
	private byte[] counter;
	private byte[] keystream;
	
	CtrStreamCipher(BlockCipher cipher) {
		this.cipher = cipher;
		blockSize = cipher.getBlockSize();
		iv = new byte[blockSize];
		counter = new byte[blockSize];
		keystream = new byte[blockSize];
	}
	
	@Override
	public final void process(int mode, byte[] key, byte[] sync) {
		if (mode != 0 && mode != 1)
			throw new IllegalArgumentException("invalid mode specified");
		
		if (sync.length != blockSize) {
			throw new IllegalArgumentException
				("sync must be " + blockSize + " byte long");
		}
		
		System.arraycopy(sync, 0, iv, 0, sync.length);
		
		// The wrapped cipher is keyed with mode 0 whatever mode was passed, since both directions
		// only run it on the counter.
		cipher.process(0, key, null);
		
		// Set initial value of the counter
		System.arraycopy(iv, 0, counter, 0, counter.length);
		initialized = true;
	}
	
	@Override
	public final int getBlockSize() {
		return blockSize;
	}
	
	/**
	 * Handles exactly one blockSize chunk, then increments the counter as a big-endian number: the
	 * carry runs from the last byte, so ...00 FF becomes ...01 00, and all-FF wraps to zero.
	 */
	@Override
	public final void process(byte[] in, int inPos, byte[] out, int outPos) {
		if (!initialized)
			throw new IllegalStateException("cipher was not initialized");
		
		// Create keystream
		cipher.process(counter, 0, keystream, 0);
		
		// XOR plain text with keystream
		for (int i = 0; i < keystream.length; i++)
			out[outPos + i] = (byte) (keystream[i] ^ in[inPos + i]);
		
		// Create next counter value
		for (int i = counter.length - 1; i >= 0; i--)
			if (++counter[i] != 0) break;
	}
}
