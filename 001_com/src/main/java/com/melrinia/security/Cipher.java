package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;

/**
 * Canonical symmetrical cipher.
 * Use {@link CryptoCombine#getCipherECB(com.melrinia.security.core.GOST28147CipherParams)}
 * and {@link CryptoCombine#getCipherCFB(com.melrinia.security.core.GOST28147CipherParams)}
 * to generate an instance of a class
 * that implements this interface.
 * <p>
 * To use the engine, call {@link #init(int, byte[], byte[])}.
 * The engine can be reinitialized at any time.
 * <p>
 * The {@link #crypt(byte[],int,int)} method
 * encrypts (or decrypts) the input data buffer
 * with the specified key and initial value.
 */
public abstract class Cipher {
	/**
	 * Chain mode codes passed to init; subclasses receive the raw int, so any other value is not
	 * rejected here.
	 */
	public static final int ENCRYPT = 0;
	public static final int DECRYPT = 1;

	protected CryptoProvider provider;
	
	/**
	 * A null provider is rejected, so getProvider never returns null for a constructed cipher.
	 */
	protected Cipher(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	/**
	 * Initialize the cipher engine according specified chaining mode.
	 * @param chain encryption (0) or decryption (1).
	 * @param key the raw key material to be used by the algorithm.
	 * @param iv the initial vector to be used by the algorithm.
	 */
	public abstract void init(int chain, byte[] key, byte[] iv);

	/**
	 * Invokes crypt method.
	 * @see #crypt(byte[], int, int).
	 */
	public byte[] crypt(byte[] data) {
		// Processes the whole array; a null data array fails here with NullPointerException before
		// any work.
		return crypt(data, 0, data.length);
	}

	/**
	 * Crypt <code>len</code> bytes of the data buffer
	 * starting at offset <code>ofs</code>.
	 * Output bytes are put into the new buffer.
	 *
	 * @param data is a data buffer to be encrypted (or decrypted).
	 * @param ofs start offset of <code>data</code>.
	 * @param len length of data to process.
	 * @return new buffer which contains processed data.
	 */
	public byte[] crypt(byte[] data, int ofs, int len) {
		// The output length equals the input length, so no padding or block rounding is added at
		// this level.
		byte[] crypted = new byte[len];
		// Output always starts at offset zero of the fresh buffer, whatever the source offset is.
		crypt(data, ofs, crypted, 0, len);
		return crypted;
	}

	/**
	 * Encrypts (or decrypts) input data buffer
	 * with the specified key and initial value.
	 * <p>
	 * Call {@link #init(int, byte[], byte[])} before.
	 * <p>
	 * 
	 * @param srcBuf data buffer to be encrypted (or decrypted).
	 * @param srcOfs start offset of <code>srcBuf</code>.
	 * @param dstBuf data buffer with encrypted data.
	 * @param dstOfs start offset of <code>dstBuf</code>.
	 * @param len length of data to process.
	 */
	public abstract void crypt(byte[] srcBuf, int srcOfs, byte[] dstBuf,
			int dstOfs, int len);
}
