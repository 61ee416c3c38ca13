package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Randomized signature algorithm implementation.
 * Input message is hashed by the underlying digest engine, the hash term is then signed.
 */
public class RandomizedSigner implements SignatureScheme {
	/**
	 * Digest type value 0 (default).
	 */
	public static final int DIGEST_TYPE_0 = 0;
	/**
	 * Digest type value 1.
	 */
	public static final int DIGEST_TYPE_1 = 1;
	/**
	 * Digest type value 2.
	 */
	public static final int DIGEST_TYPE_2 = 2;
	/**
	 * Digest type value 3.
	 */
	public static final int DIGEST_TYPE_3 = 3;
	/**
	 * Digest type value 4.
	 */
	public static final int DIGEST_TYPE_4 = 4;

	private HashDigest digest;
	private WordKey signerKey = null;
	private PrecomputedPublicKey verifierKey = null;
	private SecureRandom random;

	// References to the related class instances
	private GfPrecomputedElement domainParams;
	private MontgomeryField primaryArith;
	private MontgomeryField secondaryArith;

	// Utility chunks to store temporary variables
	private int[] workA;
	private int[] workB;
	private int[] workC;
	private int[] workD;
	private int[] workE;
	private byte[] headBytes;
	private byte[] tailBytes;
	private int[] workF;
	private int[] workG;

	/**
	 * Constructs signature scheme with the default digest type.
	 */
	public RandomizedSigner() {
		this(DIGEST_TYPE_0);
	}

	/**
	 * Constructs signature scheme with the selected digest type.
	 *
	 * @param digestTypeValue one of <tt>DIGEST_TYPE_0</tt>, <tt>DIGEST_TYPE_1</tt>, <tt>DIGEST_TYPE_2</tt>,
	 * <tt>DIGEST_TYPE_3</tt>, <tt>DIGEST_TYPE_4</tt> constants.
	 */
	public RandomizedSigner(int digestTypeValue) {
		// Case for phantom values
		if ((digestTypeValue < 0) &&
		    (digestTypeValue > DIGEST_TYPE_4)
		)
		{
			throw new IllegalArgumentException("invalid type digest");
		}

		digest = new TypedDigest(digestTypeValue);
	}

	/**
	 * Proxy method for methods of underlying digest engine.
	 *
	 * @param input input data
	 * @param offset input data offset
	 * @param length input data length
	 */
	public void update(final byte[] input, final int offset, final int length) {
		digest.update(input, offset, length);
	}

	/**
	 * Initializes signature scheme instance with related cryptographic parameters and RNG.
	 *
	 * @param precomputed domain parameters for signature scheme
	 * @param csprng cryptographically secure pseudorandom number generator, kept unchanged if <tt>null</tt>
	 */
	private void initParams(GfPrecomputedElement precomputed, SecureRandom csprng) {
		domainParams = precomputed;
		// A null RNG leaves the previous generator in place. This is why initVerify passes null
		// while initSign must supply one.
		if (csprng != null) {
			random = csprng;
		}

		// Ensure underlying digest engine is reset to default parameters
		digest.reset();

		primaryArith = new MontgomeryField(precomputed.getBaseWords());
		secondaryArith = new MontgomeryField(precomputed.getOrderWords());

		final int wordSize = precomputed.getWordCount();
		// Half of the order bit length, used as a byte count for each signature component buffer.
		final int halfLen = (precomputed.getOrderBitLength() / 2);

		workA = new int[wordSize];
		workB = new int[wordSize];
		workC = new int[wordSize];
		workD = new int[wordSize];
		workE = new int[wordSize];
		workF = new int[wordSize];
		workG = new int[wordSize];

		headBytes = new byte[halfLen];
		tailBytes = new byte[halfLen];
	}

	/**
	 * Initializes signature scheme instance in signature generator mode.
	 *
	 * @param key signer private key
	 * @param rng cryptographically-secure RNG used for the signature nonce
	 */
	public void initSign(WordKey key, SecureRandom rng) {
		signerKey = key;
		final GfPrecomputedElement precomputed = signerKey.getKey();
		// Call generic parameter initializers
		initParams(precomputed, rng);
	}

	/**
	 * Generates signature bytes for the hash term message.
	 *
	 * @return signature bytes
	 */
	public byte[] sign() {
		if (signerKey == null) {
			throw new IllegalStateException("instance was not initialized");
		}

		// digest() finishes the hash that was fed through update(), so every update for a message
		// must come before sign().
		final byte[] hashBytes = digest.digest();

		final MultiPrecisionMath nat = primaryArith.getNatOps();

		// Hash term truncated to the bit length of the order
		int[] hashTerm = truncateToInts(domainParams.getOrderWords(), hashBytes);

		int[] k = workA;
		// Random nonce k below the order
		nat.randomBelow(random, secondaryArith.getModulus(), k);

		// x1 = exponentiation with k, reduced modulo the order
		int[] x1 = workB;
		primaryArith.modPowDual(domainParams.getScalarWords(), k, domainParams.getPrecomputed(), null, null, null,
		                        x1);
		nat.divideWords(x1, secondaryArith.getModulus(), null, x1);

		// Compute signature parameter r = hash + x1 * key
		int[] r = workC;
		primaryArith.multiplyMod(x1, signerKey.getWords(), r);
		primaryArith.addMod(hashTerm, r, r);

		// r = k^(-1) * r, reduced modulo the order
		secondaryArith.modInverse(k, k);
		primaryArith.multiplyAndReduce(k, r, r);
		nat.divideWords(r, secondaryArith.getModulus(), null, r);

		// Wipe the secret nonce
		Utils.clean(k);

		// Signature is r followed by x1, each taking half of the output
		final int signatureLen = domainParams.getOrderBitLength();
		final byte[] rBytes = new byte[signatureLen];

		Utils.toByteArray(x1, headBytes);
		Utils.toByteArray(r, tailBytes);


		// Output layout is r then x1, each taking half of the order bit length in bytes. For
		// example, with an order bit length of 64 the output is 64 bytes: bytes 0..31 hold r and
		// bytes 32..63 hold x1.
		final int halfLen = signatureLen >>> 1;
		System.arraycopy(tailBytes, 0, rBytes, 0, halfLen);
		System.arraycopy(headBytes, 0, rBytes, halfLen, halfLen);

		return rBytes;
	}

	/**
	 * Generates signature bytes for the message content.
	 *
	 * @param message input message or its part
	 * @return signature bytes
	 */
	public byte[] sign(final byte[] message) {
		this.update(message, 0, message.length);
		return this.sign();
	}

	/**
	 * Initializes signature scheme instance in signature verifier mode.
	 *
	 * @param key verifier public key with precomputations
	 */
	public void initVerify(PrecomputedPublicKey key) {
		verifierKey = key;
		final GfPrecomputedElement precomputed = verifierKey.getKey();
		// Call generic parameter initializers
		initParams(precomputed, null);
	}

	/**
	 * Verifies whether signature bytes match to message hash term, signed by known signer public key.
	 *
	 * @param signature signature bytes
	 * @return <tt>true</tt> if signature is valid, <tt>false</tt> otherwise
	 */
	public boolean verify(final byte[] signature) {
		if (verifierKey == null) {
			throw new IllegalStateException("instance was not initialized");
		}

		// Obtain hash term from message first, so a rejected signature also leaves the digest reset
		final byte[] hashBytes = digest.digest();
		final int signatureLen = signature.length, algorithmLen;
		final int halfLen = (signatureLen / 2), halfAlgoLen = ((algorithmLen =
		                                                                             domainParams.getOrderBitLength()) / 2);
		// Reject signatures of odd length or shorter than the expected signature length
		if (((signatureLen & 1) == 1) || (signatureLen < algorithmLen)) {
			return false;
		}

		// Longer signatures are accepted only if the extra leading bytes of the first half are zero
		for (int i = 0; i < (halfLen - halfAlgoLen); i++) {
			if (signature[i] != 0) {
				return false;
			}
		}

		// The same applies to the leading bytes of the second half
		for (int i = halfLen; i < ((2 * halfLen) - halfAlgoLen); i++) {
			if (signature[i] != 0) {
				return false;
			}
		}

		// Extract signature parameter parts
		System.arraycopy(signature, halfLen - halfAlgoLen, tailBytes, 0, halfAlgoLen);
		System.arraycopy(signature, (2 * halfLen) - halfAlgoLen, headBytes, 0, halfAlgoLen);

		// Get internal words of the signature components
		int[] x1 = workB, r = workC;
		Utils.fromByteArray(tailBytes, r);
		Utils.fromByteArray(headBytes, x1);

		// domainParams is reassigned here from the verifier key, after initVerify has already
		// sized the work buffers from the same parameters.
		domainParams = verifierKey.getKey();
		// Hash term truncated to the bit length of the order
		int[] hashTerm = truncateToInts(domainParams.getOrderWords(), hashBytes);

		// Both signature components must lie strictly between zero and the order
		final MultiPrecisionMath nat = primaryArith.getNatOps();
		// Values of zero or at least the order are rejected before r is inverted. Zero has no
		// inverse.
		if ((MultiPrecisionMath.compareMagnitude(nat.getZeroVec(), x1) >= 0) ||
		    (MultiPrecisionMath.compareMagnitude(domainParams.getOrderWords(), x1) <= 0)
		) {
			return false;
		} else if ((MultiPrecisionMath.compareMagnitude(nat.getZeroVec(), r) >= 0) ||
		           (MultiPrecisionMath.compareMagnitude(domainParams.getOrderWords(), r) <= 0)
		) {
			return false;
		}

		// u1 = hash * r^(-1) and v1 = x1 * r^(-1) modulo the order
		int[] k = workG;
		secondaryArith.modInverse(r, k);
		int[] u1 = workD;
		secondaryArith.multiplyAndReduce(hashTerm, k, u1);

		int[] v1 = workE;
		secondaryArith.multiplyAndReduce(x1, k, v1);
		primaryArith.modPowDual(domainParams.getScalarWords(), u1, domainParams.getPrecomputed(), null, null, null,
		                        u1);
		primaryArith.modPowDual(verifierKey.getValues(), v1, verifierKey.getTable(), null, null, null, v1);


		// Combine both exponentiations, reduce modulo the order and compare with x1
		k = workF;
		primaryArith.multiplyAndReduce(u1, v1, k);
		nat.divideWords(k, secondaryArith.getModulus(), null, k);

		// The signature is valid only when the combined value, reduced modulo the order, equals
		// x1.
		if (MultiPrecisionMath.equals(k, x1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Verifies whether signature bytes match to message content, signed by known signer public key.
	 *
	 * @param message  input message or its part
	 * @param signature signature bytes
	 * @return <tt>true</tt> if signature is valid, <tt>false</tt> otherwise
	 */
	public boolean verify(final byte[] message, final byte[] signature) {
		this.update(message, 0, message.length);
		return this.verify(signature);
	}

	/**
	 * Truncates hash bytes to the bit length of the modulus and converts them to words.
	 *
	 * @param modulus input modulus representing order of field
	 * @param reduction hash bytes to truncate
	 * @return truncated number
	 */
	private int[] truncateToInts(final int[] modulus, final byte[] reduction) {
		final int modulusLen = MultiPrecisionMath.bitLength(modulus);

		// When the hash has no more bits than the modulus, it is converted whole, without
		// truncation.
		if (modulusLen >= (reduction.length << 3)) {
			return Utils.fromByteArray(reduction, domainParams.getWordCount());
		}

		// Integer division drops a partial byte. For example, a 255-bit modulus keeps only 31
		// bytes of the hash.
		byte[] tempArray = new byte[modulusLen / 8];
		System.arraycopy(reduction, 0, tempArray, 0, tempArray.length);
		return Utils.fromByteArray(tempArray, domainParams.getWordCount());
	}
}
