package com.melrinia.security.gepard;

/**
 * Engine-mode implementation of {@link Cipher} for GOST 28147-89.
 * 
 * Note that <i>finalize</i> method of this object is implemented to work correctly if this object is being garbage collected.
 * If you continue using this object after calling <i>finalize</i>, the native functionality will become unavailable.
 */
final class GostEngineCipher extends Cipher {
	
	private long contextA; // native cipher context
	private long contextB; // native engine-mode state
	
	public GostEngineCipher(CipherParam param) {
		// Both native handles are allocated before either is checked; a failed second allocation
		// leaves the first unreleased until finalize runs.
		byte [] sBox = Utils.convertSBox(param.getSBox());
		contextA = GostNative.newCipherContext();
		contextB = GostNative.newEngineTable();
		
		GostNative.checkNotNull(contextA);
		GostNative.checkNotNull(contextB);
		
		GostNative.checkError(GostNative.initCipherContext(contextA, sBox));
	}
	
	/**
	 * Sets new key and synchronization vector for this cipher.
	 * 
	 * @param mode  An operation mode: either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key   An encryption key
	 * @param iv    A synchronization vector
	 */
	@Override
	public void init(int mode, byte[] key, byte[] iv) {
		// Unlike the gamma cipher, the mode is passed on to the native side here.
		GostNative.checkError(GostNative.setEngineKeyIv(contextB, contextA, mode, iv, key));
	}
	
	@Override
	public void crypt(byte[] input, int inOff, byte[] output, int outOff,
			int len) {
		
		// Offsets and length go unchecked to native code; its error code is converted by
		// checkError.
		GostNative.checkError(GostNative.engineCrypt(contextB, input, inOff, output, outOff, len));
	}
	
	@Override
	protected void finalize() {
		// Handles must not be used after this; calling crypt afterwards would pass freed contexts.
		GostNative.freeCipherContext(contextA);
		GostNative.freeEngineTable(contextB);
	}

}
