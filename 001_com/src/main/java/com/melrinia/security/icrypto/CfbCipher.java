/*
 * Adapts the core GOST 28147 CFB cipher to the library's Cipher interface. Init wraps the raw key
 * bytes in a fresh GOST28147SecretKey and passes the mode and IV on. Crypt then processes rem
 * bytes from src into dest.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherCFB;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.Cipher;

final class CfbCipher extends Cipher {

	private final GOST28147CipherCFB cipher;

	public CfbCipher(GOST28147CipherParams params) {
		super(StandardCryptoProvider.getInstance());
		cipher = new GOST28147CipherCFB(params);
	}

	@Override
	public final void init(int mode, byte[] key, byte[] iv) {
		cipher.init(mode, new GOST28147SecretKey(key), iv);
	}

	@Override
	public final void crypt(byte[] src, int srcOffset,
			byte[] dest, int destOffset, int rem) {
		cipher.crypt(src, srcOffset, dest, destOffset, rem);
	}

}
