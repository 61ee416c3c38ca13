/*
 * Produces elliptic-curve key pairs through a core generator and returns the keys in library
 * wrapper types. The generator draws from a SecurePRNG over platform randomness. After generate,
 * the two getters wrap the generator's current keys on first request and keep those wrappers until
 * the next generate. By contrast, getPublic(PrivateKey) derives a public key from the private key
 * it is given.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECKeyPairGenerator;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECPrivateKey;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.GOST3410ECPrivateKeyWrapper;
import com.melrinia.security.GOST3410ECPublicKeyWrapper;
import com.melrinia.security.KeyGen;

final class EcKeyGen extends KeyGen {

	private final SecurePRNG random;

	private final GOST3410ECKeyPairGenerator generator;

	private PrivateKey privateKey;
	private PublicKey publicKey;

	public EcKeyGen(GOST3410ECParams params) {
		super(StandardCryptoProvider.getInstance());
		random = new SecurePRNG(new SecureRandomSource());
		generator = new GOST3410ECKeyPairGenerator(params, random);
	}

	@Override
	public final void init(byte[] seed) {
		// The seed is passed to updateSeed on the same PRNG the generator draws from, so it
		// affects key pairs generated afterwards.
		random.updateSeed(seed);
	}

	@Override
	public final void generate() {
		generator.generate();
		// Clearing the cached wrappers makes the getters wrap the new pair instead of returning
		// wrappers of the previous one.
		privateKey = null;
		publicKey = null;
	}

	@Override
	public final PrivateKey getPrivate() {
		if (privateKey == null)
			privateKey = new GOST3410ECPrivateKeyWrapper(generator.getPrivate());
		return privateKey;
	}

	@Override
	public final PublicKey getPublic() {
		if (publicKey == null)
			publicKey = new GOST3410ECPublicKeyWrapper(generator.getPublic());
		return publicKey;
	}

	@Override
	public final PublicKey getPublic(PrivateKey key) {
		// A null key also fails this test and gets the same exception.
		if (!(key instanceof GOST3410ECPrivateKeyWrapper))
			throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper: " + key);
		GOST3410ECPrivateKey privateKey = ((GOST3410ECPrivateKeyWrapper) key).getKey();
		return new GOST3410ECPublicKeyWrapper(GOST3410ECKeyPairGenerator.getPublicByPrivate(privateKey));
	}

}
