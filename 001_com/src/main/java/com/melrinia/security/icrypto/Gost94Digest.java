/*
 * Adapts the core GOST R 34.11-94 hash, built on the given GOST 28147 parameters, to the library's
 * Digest interface.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3411Digest;
import com.melrinia.security.Digest;
import com.melrinia.security.util.Utils;

final class Gost94Digest extends Digest {

	private final GOST3411Digest digest;

	public Gost94Digest(GOST28147CipherParams params) {
		super(StandardCryptoProvider.getInstance());
		digest = new GOST3411Digest(params);
	}

	@Override
	public final void init(byte[] seed) {
		// A null seed is replaced by a new 32-byte array, so the core digest never receives null.
		if (seed == null)
			seed = new byte[32];

		digest.init(seed);
	}

	@Override
	public final void update(byte[] message, int offset, int length) {
		digest.update(message, offset, length);
	}

	@Override
	public final byte[] doFinal() {
		byte[] hash = digest.doFinal();
		// Source and destination are the same array, so the byte reordering happens in place over
		// the whole hash before it is returned.
		Utils.swapByteOrder(hash, 0, hash, 0, hash.length, hash.length);
		return hash;
	}

}
