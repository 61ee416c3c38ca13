/*
 * Keys a cipher mode, built over a counter-mode stream cipher around the block cipher core, from
 * the key bytes of KdfParameters; the IV offset defaults to zero.
 */
package com.melrinia.security.core;

public final class KeyedMacEngine extends BaseCipherMode {

	public KeyedMacEngine() {
		super(new BlockCipherWrapper(new CtrStreamCipher(new BlockCipherCore())));
	}

	public final void initializeWithParams(int dir, KdfParameters params,
			byte[] iv) {
		initializeWithParams(dir, params, iv, 0);
	}

	public final void initializeWithParams(int dir, KdfParameters params,
			byte[] initVector, int ivOffset) {
		init(dir, params.getKeyBytes(), initVector, ivOffset);
	}
}
