package com.melrinia.security.gepard;

/**
 * ГОСТ 28147-89 cipher handed out by {@link CryptoFactory#getCipherECB(CipherParam)},
 * {@link CryptoFactory#getCipherOFB(CipherParam)} and {@link CryptoFactory#getCipherCFB(CipherParam)}.
 * Call {@link #init(int, byte[], byte[])} before crypting; it may be called again at any time.
 */
public abstract class Cipher {
	public static final int ENCRYPT = 0;
	public static final int DECRYPT = 1;

	/**
	 * Initializes the cipher.
	 * @param mode encryption (0) or decryption (1).
	 * @param key the raw key.
	 * @param iv the synchronization vector (not used in ECB mode).
	 */
	public abstract void init(int mode, byte[] key, byte[] iv);

	public byte[] crypt(byte[] data) {
		return crypt(data, 0, data.length);
	}

	/**
	 * Crypts <code>len</code> bytes of <code>data</code> from <code>ofs</code> into a new buffer.
	 */
	public byte[] crypt(byte[] data, int ofs, int len) {
		byte[] crypted = new byte[len];
		crypt(data, ofs, crypted, 0, len);
		return crypted;
	}

	public abstract void crypt(byte[] srcBuf, int srcOfs, byte[] dstBuf, int dstOfs, int len);
}
