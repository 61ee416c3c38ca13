package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Holds one generated key pair. Each call to generateKeyPair replaces both keys.
 */
public class EcKeyPairGenerator {
	private SecureRandom random;
	private EcDomainParams domainParams;
	private PublicKeyPrecomputed256 publicKey = null;
	private EcPrivateKey privateKey = null;

	/**
	 * 
	 * @param size
	 *            - length in bits of keys. One of: 192, 224, 256, 384, 521.
	 * @param random
	 *            - source of randomness.
	 * @throws IllegalArgumentException
	 *             if size is illegal.
	 */
	public EcKeyPairGenerator(int size, SecureRandom random) {
		// Only the listed bit lengths are accepted, and EcDomainParams.ofSize uses them to pick
		// the curve.
		if (size != 192 && size != 224 && size != 256 && size != 384
				&& size != 521) {
			throw new IllegalArgumentException(
					"size must be from 192, 224, 256, 384, 521");
		}
		this.random = random;
		domainParams = EcDomainParams.ofSize(size);
	}

	/**
	 * 
	 * @param domainParams
	 *            - elliptic curve domain parameters.
	 * @param random
	 *            - source of randomness.
	 *
	 */
	public EcKeyPairGenerator(EcDomainParams domainParams, SecureRandom random) {
		this.random = random;
		this.domainParams = domainParams;
	}

	/**
	 * 
	 * Generates a private key and then derives a public key from it.
	 *
	 */
	public void generateKeyPair() {
		final int wordCount = domainParams.getWordCount();
		final int[] order = domainParams.getLimbsD();
		int[] keyWords = new int[wordCount];
		MultiPrecisionMath mp = new MultiPrecisionMath(wordCount);
		// Random draws are repeated until the key is nonzero and less than the order, so it lies
		// in [1, order - 1].
		do {
			mp.randomBelow(random, order, keyWords);
		} while (MultiPrecisionMath.equals(keyWords, mp.getZeroVec())
				|| MultiPrecisionMath.compareMagnitude(keyWords, order) >= 0); // private
																				// key
																				// from
																				// [1,
																				// order
																				// -
																				// 1]
		privateKey = new EcPrivateKey(domainParams, keyWords);
		publicKey = EcKeyPairGenerator.derivePublicKey(privateKey);
	}

	/**
	 * 
	 * @return public key.
	 */
	public PublicKeyPrecomputed256 getPublicKey() {
		if (publicKey == null)
			throw new IllegalStateException("key pair were not generated");

		return publicKey;
	}

	/**
	 * 
	 * @return private key.
	 */
	public EcPrivateKey getPrivateKey() {
		// Testing publicKey is enough here, because generateKeyPair always sets both keys
		// together.
		if (publicKey == null)
			throw new IllegalStateException("key pair were not generated");

		return privateKey;
	}

	/**
	 * 
	 * @param privateKey
	 *            - key for deriving from it the public key.
	 *            The function does not check privateKey correctness.
	 *            
	 * 
	 * @return public key corresponding to privateKey.
	 */
	public static PublicKeyPrecomputed256 derivePublicKey(EcPrivateKey privateKey) {
		// The private key is not checked. A zero or out-of-range scalar still goes into the
		// multiplication.
		final EcDomainParams domainParams = privateKey.getDomainParams();
		final EcPointMultiplier multiplier = new EcPointMultiplier(domainParams);

		final CurvePoint generator = domainParams.getBasePoint();
		// The result starts as a point whose coordinates are the Montgomery form of one, and
		// multiply writes into it.
		final CurvePoint result = new CurvePoint(multiplier.getField()
				.getMontOne(), multiplier.getField().getMontOne());
		multiplier.multiply(generator, privateKey.getKeyWords(), result);

		return new PublicKeyPrecomputed256(domainParams, result);
	}

}
