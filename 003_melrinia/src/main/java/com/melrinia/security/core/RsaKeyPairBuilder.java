package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Generator of new RSA key pair
 */
public class RsaKeyPairBuilder {

	private RsaKeyParams keyParams;
	private PrivateKeyData privateKey = null;
	private PrivateKeyParams publicKey = null;

	private final MontgomeryField reducer;
	private final MultiPrecisionMath bigMath;

	private final int[] modulus;

	/* Internal buffers */
	private final int[] halfA;
	private final int[] halfB;
	private final int[] expA;
	private final int[] halfC;
	private final int[] tempA;
	private final int[] expB;
	private final int[] inverse;
	private final int[] cofactorA;
	private final int[] bigN;
	private final int[] cofactorB;
	private final int[] one;


	/**
	 * Constructs a builder with given parameters.
	 */
	public RsaKeyPairBuilder(RsaKeyParams keyParams) {
		this.keyParams = keyParams;
		modulus	= this.keyParams.getKeyWords();
		// Strength is in bits; shifting by 5 gives 32-bit words, e.g. 2048 bits gives 64 words and
		// 32 words per half.
		int keyLen = this.keyParams.getStrength() >> 5;
		int keyLenHalf = keyLen >> 1;

		halfA = new int[keyLenHalf];
		halfB = new int[keyLenHalf];
		expA = new int[keyLenHalf];
		halfC = new int[keyLenHalf];
		tempA = new int[keyLenHalf];
		expB = new int[keyLenHalf];
		inverse = new int[keyLenHalf];
		bigN = new int[keyLen];
		cofactorA = new int[keyLen];
		cofactorB = new int[keyLen];

		reducer = new MontgomeryField(modulus);
		bigMath = new MultiPrecisionMath(keyLenHalf);
		one = bigMath.getOneVec();
	}

	/**
	 * Constructs a builder with given parameters.
	 */
	public RsaKeyPairBuilder(int strength, SecureRandom random) {
		this(new RsaKeyParams(strength, random));
	}

	/**
	 * Generates key pair with parameters specified at construction time.
	 */
	public void generateKeyPair() {
		int keyBits = keyParams.getStrength();
		// The first half gets the extra bit when strength is odd, e.g. 1025 bits splits 513 and
		// 512.
		int halfABits = (keyBits + 1) >> 1;
		int halfBBits = keyBits - halfABits;
		// Minimum bit length of the difference between the halves, e.g. 682 bits for a 2048-bit
		// key.
		int halfDiffBits = keyBits / 3;

		for (;;) {
			// Pick a random first half that passes the reduction check
			// and is a probable prime
			bigMath.randomWithBits(keyParams.getRandom(),
					halfABits, halfA);
			// Candidates whose reduction yields one are rejected before the costlier primality
			// test.
			reducer.montgomeryReduce(halfA, halfB);
			if (MultiPrecisionMath.equals(halfB, one)
					|| !MultiPrecisionMath.isProbablePrime(halfA)) {
				continue;
			}

			// halfA - 1 must pass the inverse check against the key words
			bigMath.subtractInto(halfA, one, halfB);
			// The inverse result must equal one or the candidate is dropped and a new one drawn.
			bigMath.modInverse(modulus, halfB, halfB);
			if (!MultiPrecisionMath.equals(halfB, one)) {
				continue;
			}

			// Generate the second half with probable prime, such that
			// p and q are sufficiently different
			for (;;) {
				bigMath.randomWithBits(keyParams.getRandom(),
						halfBBits, halfC);
				if (MultiPrecisionMath.compareMagnitude(halfC, halfA) > 0)
					bigMath.subtractInto(halfC, halfA, tempA);
				else
					bigMath.subtractInto(halfA, halfC, tempA);
				// Halves closer than halfDiffBits bits are rejected, so the two halves differ
				// enough.
				if (MultiPrecisionMath.bitLength(tempA) < halfDiffBits)
					continue;

				reducer.montgomeryReduce(halfC, tempA);
				if (MultiPrecisionMath.equals(tempA, one)
						|| !MultiPrecisionMath.isProbablePrime(halfC)) {
					continue;
				}

				// halfC - 1 must pass the same inverse check
				bigMath.subtractInto(halfC, one, tempA);
				bigMath.modInverse(modulus, tempA, tempA);
				if (!MultiPrecisionMath.equals(tempA, one)) {
					continue;
				}

				// Both halves passed, now calculate modulus
				bigMath.multiplyWords(halfA, halfC, bigN);

				// Make sure modulus bit length is correct
				if (MultiPrecisionMath.bitLength(bigN) != keyParams
						.getStrength()) {
					// On a wrong product length, the larger half is kept as halfA and only the
					// second half is redrawn.
					if (MultiPrecisionMath.compareMagnitude(
							halfC, halfA) > 0) {
						Utils.copy(halfC, halfA);
					}
					continue;
				}

				// Swap halfA and halfC so halfA is greater than halfC
				if (MultiPrecisionMath.compareMagnitude(
						halfC, halfA) > 0) {
					// tempA is free here and serves as scratch for the swap.
					Utils.copy(halfC, tempA);
					Utils.copy(halfA, halfC);
					Utils.copy(tempA, halfA);
				}

				// Calculate internals
				bigMath.subtractInto(halfA, one, halfB);
				bigMath.subtractInto(halfC, one, tempA);
				bigMath.multiplyWords(halfB, tempA, cofactorB);
				// cofactorB holds (halfA - 1) * (halfC - 1); the key-word inverse is taken against
				// it.
				MontgomeryField cofactorReducer = new MontgomeryField(cofactorB);
				cofactorReducer.modInverse(modulus, cofactorA);
				// Each exponent is the reduction of cofactorA by its half minus one; the quotient
				// is not kept.
				bigMath.divideWords(cofactorA, halfB, null, expA);
				bigMath.divideWords(cofactorA, tempA, null,	expB);
				MontgomeryField reducerReducer = new MontgomeryField(halfA);
				// inverse is taken with halfA as the reducer; it is the last value the private key
				// needs.
				reducerReducer.modInverse(halfC, inverse);
				// The key objects are built from the internal buffers, so a later call to
				// generateKeyPair writes into the same arrays.
				privateKey = new PrivateKeyData(bigN, keyParams.getStrength(),
						cofactorA, halfA, halfC, expA, expB, inverse);

				// Aggregates public key info into a class for storing
				publicKey = new PrivateKeyParams(bigN,
						keyParams.getStrength(), modulus);
				return;
			}
		}
	}

	/**
	 * Returns the last generated private key.
	 *
	 * @return RSA private key set with CRT parameters
	 */
	public PrivateKeyData getPrivateKey() {
		if (privateKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		return privateKey;
	}

	/**
	 * Returns the last generated public key.
	 *
	 * @return RSA public key
	 */
	public PrivateKeyParams getPublicKey() {
		if (publicKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		return publicKey;
	}

}
