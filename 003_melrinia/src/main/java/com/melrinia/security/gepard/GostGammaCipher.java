package com.melrinia.security.gepard;

/**
 * Gamma-mode implementation of {@link Cipher} for GOST 28147-89.
 * 
 * Note that <i>finalize</i> method of this object is implemented to work correctly if this object is being garbage collected.
 * If you continue using this object after calling <i>finalize</i>, the native functionality will become unavailable.
 */
final class GostGammaCipher extends Cipher {
	
	/**
	 * Handle from GostNative.newCipherContext; released in finalize, so it must not be used after
	 * finalization.
	 */
	private long contextA; // native cipher context
	private long contextB; // native gamma-mode state
	
	/**
	 * Both native handles are allocated before either is checked, so a failure in the second
	 * allocation leaves the first unreleased until finalize runs.
	 */
	public GostGammaCipher(CipherParam param) {
		byte [] sBox = Utils.convertSBox(param.getSBox());
		contextA = GostNative.newCipherContext();
		contextB = GostNative.newGammaTable();
		GostNative.checkNotNull(contextA);
		GostNative.checkNotNull(contextB);
		GostNative.checkError(GostNative.initCipherContext(contextA, sBox));
	}
		
	/**
	 * Sets new key and synchronization vector for this cipher.
	 * 
	 * @param key An encryption key
	 * @param iv  A synchronization vector
	 */
	public void setKeyIv(byte[] key, byte[] iv) {
		// The gamma state takes the cipher context as an argument, so initCipherContext must have
		// run first, which the constructor ensures.
		GostNative.checkError(GostNative.setGammaKeyIv(contextB, contextA, iv, key));
	}
	
	/**
	 * Sets new key and synchronization vector for this cipher.
	 * The operation mode is ignored.
	 * 
	 * @param mode  An operation mode: either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key   An encryption key
	 * @param iv    Synchronization vector
	 */
	@Override
	public void init(int mode, byte[] key, byte[] iv) {
		// Mode is ignored because the same gamma operation both encrypts and decrypts.
		setKeyIv(key, iv);
	}
	
	@Override
	public void crypt(byte[] input, int inOff, byte[] output, int outOff, int len) {
		GostNative.checkError(GostNative.gammaCrypt(contextB, input, inOff, output, outOff, len));
	}
	
	@Override
	protected void finalize() {
		GostNative.freeCipherContext(contextA);
		GostNative.freeGammaTable(contextB);
	}
	
}
