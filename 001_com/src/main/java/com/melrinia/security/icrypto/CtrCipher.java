/*
 * Adapts the core GOST 28147 counter-mode cipher to the library's Cipher interface, wrapping the
 * raw key bytes in a fresh GOST28147SecretKey on each init.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherCTR;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.Cipher;

final class CtrCipher extends Cipher {

	private final GOST28147CipherCTR cipher;

	public CtrCipher(GOST28147CipherParams params) {
		super(StandardCryptoProvider.getInstance());
		cipher = new GOST28147CipherCTR(params);
	}

	@Override
	public final void init(int mode, byte[] key, byte[] iv) {
		// The mode argument is not passed on, since counter mode applies the same keystream for
		// both encryption and decryption.
		cipher.init(new GOST28147SecretKey(key), iv);
	}

	@Override
	public final void crypt(byte[] src, int srcOffset,
			byte[] dest, int destOffset, int rem) {
		cipher.crypt(src, srcOffset, dest, destOffset, rem);
	}

}
