/*
 * Adapts the core GOST R 34.11-2012 hash to the library's Digest interface, choosing the 256-bit
 * or 512-bit variant once, in the constructor, from the output length in bytes.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST3411Digest2012;
import com.melrinia.security.core.GOST3411Digest2012.HashType;
import com.melrinia.security.Digest;

final class Gost2012Digest extends Digest {

	private final GOST3411Digest2012 digest;
	private HashType hashType;

	public Gost2012Digest(int outputLen) {
		super(StandardCryptoProvider.getInstance());

		// Lengths are in bytes: 32 selects the 256-bit hash and 64 the 512-bit one, while any
		// other value, such as 48, throws IllegalArgumentException.
		switch (outputLen) {
		case 32:
			hashType = HashType.DIGEST256;
			break;
		case 64:
			hashType = HashType.DIGEST512;
			break;
		default:
			throw new IllegalArgumentException(
					"outputLen!=32 || outpuLen!=64");
		}

		this.digest = new GOST3411Digest2012();
	}

	@Override
	public final void init(byte[] seed) {
		// The seed is ignored; init only passes the variant chosen in the constructor to the core
		// digest.
		digest.init(hashType);
	}

	@Override
	public final void update(byte[] message, int offset, int length) {
		digest.update(message, offset, length);
	}

	@Override
	public final byte[] doFinal() {
		return digest.doFinal();
	}

	@Override
	public final int getLength() {
		return hashType.getLength();
	}

}
