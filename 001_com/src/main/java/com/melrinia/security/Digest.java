package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;

/**
 * Canonical digest engine.
 * <p>
 * Use {@link CryptoCombine#getDigestEngine(com.melrinia.security.core.GOST28147CipherParams)}
 * to generate an instance of a class that implements this interface.
 * <p>
 * To generate a hash, call {@link #init(byte[])},
 * then call {@link #update(byte[], int, int)} several times,
 * and then call {@link #doFinal()}.
 * The engine can be reinitialized with the {@link #init(byte[])} method
 * at any time during the generation of the hash.
 */
public abstract class Digest {
	/**
	 * Digest length in bytes.
	 * This length is constant for the engines
	 * that correspond the GOST 34.11, GOST 34.11-94 and GOST 34.11-2012 (256bits) standards.
	 */
	public static final int DIGEST_LENGTH = 32;

	protected CryptoProvider provider;
	
	protected Digest(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}
	
	/**
	 * Initialize the digest engine with the initial vector.
	 * @param iv is a initial vector to be used by the algorithm.
	 */
	public abstract void init(byte[] iv);

	/**
	 * Updates the digest with one byte of data.
	 *
	 * @param data is a byte to add to hash.
	 */
	public void update(byte data) {
		// A one-byte array is made for each call; use the buffer form for bulk data.
		byte[] inBuf = new byte[1];

		inBuf[0] = data;
		update(inBuf, 0, 1);
	}

	/**
	 * Updates the digest with input buffer <code>data</code>.
	 * @param data is a data to add to hash.
	 */
	public void update(byte[] data) {
		// A null data array throws NullPointerException here.
		update(data, 0, data.length);
	}

	/**
	 * Updates the digest with <code>len</code> bytes of the input data buffer
	 * starting at offset <code>ofs</code>.
	 * 
	 * @param data is a data to add to hash.
	 * @param ofs the offset within <code>data</code> of the data to be digested.
	 * @param len the number of bytes to be digested from <code>data</code>.
	 */
	public abstract void update(byte[] data, int ofs, int len);
	
	/**
	 * Calculates and returns the computed hash.
	 * Here after engine resets the digest back to initialized state.
	 */
	public abstract byte[] doFinal();

	/**
	 * Returns digest length.
	 * This length is constant for the engines
	 * that correspond the GOST 34.11, GOST 34.11-94 and GOST 34.11-2012 (256bits) standards.
	 */
	public int getLength() {
		// Always 32; subclasses with other sizes must override this.
		return DIGEST_LENGTH;
	}
}
