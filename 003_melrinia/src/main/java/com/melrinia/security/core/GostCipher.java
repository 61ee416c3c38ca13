/*
 * Cipher mode over a chain of wrapped block ciphers; both init overloads pass the key's bytes and
 * the IV to initCipher, with the offset defaulting to 0.
 */
package com.melrinia.security.core;

public final class GostCipher extends BaseCipherMode {
	public GostCipher() {
		super(new BlockCipherWrapper(new BlockCipherWrapper2(new BaseBlockCipher())));
	}
	
	public final void init(int mode, CipherKey key, byte[] iv) {
		init(mode, key, iv, 0);
	}
	
	public final void init(int mode, CipherKey key, byte[] iv, int ivOffset) {
		initCipher(mode, key.getKey(), iv, ivOffset);
	}
}
