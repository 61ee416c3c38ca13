package com.melrinia.security.core;

/**
 * Elliptic curve key pair generator.
 */
public final class KeyPairGenerator3 {

	private SeededRandomGenerator random;
	private PrivateKey3 privateKey = null;
	private PublicKey2 publicKey = null;
	private EllipticCurveParameters domainParams;

	/**
	 * Initializes parameters for key-generation.
	 *
	 * @param params ECC domain parameters
	 * @param rng    random generator
	 */
	public KeyPairGenerator3(final EllipticCurveParameters params, final SeededRandomGenerator rng) {
		random = rng;
		domainParams = params;
	}

	/**
	 * Generates new key pair.
	 */
	public final void generateKeyPair() {
		final int[] order = domainParams.getLimbsD();
		// Fixed 16-word buffers assume the order fits in 16 32-bit words.
		final MultiPrecisionMath nat = new MultiPrecisionMath(16);
		final int[] twoOrder = new int[16];
		// order - 2 is the exclusive bound, and adding one afterwards moves the range to [1, order
		// - 2].
		nat.subtractInto(order, nat.getTwoVec(), twoOrder);
		final int[] vector = new int[16];
		// Private scalar in range [1, order - 2]
		nat.randomBelowFrom(random, twoOrder, vector);
		nat.addInto(vector, nat.getOneVec(), vector);

		privateKey = new PrivateKey3(domainParams, vector);

		publicKey = computePublicKey(privateKey);
	}

	/**
	 * Returns the generated private key.
	 *
	 * @return private key
	 */
	public final PrivateKey3 getPrivateKey() {
		if (privateKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		return privateKey;
	}

	/**
	 * Returns the generated public key.
	 *
	 * @return public key
	 */
	public final PublicKey2 getPublicKey() {
		if (publicKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		return publicKey;
	}

	/**
	 * Returns ECC domain parameters.
	 *
	 * @return ECC domain parameters
	 */
	public final EllipticCurveParameters getDomainParams() {
		return domainParams;
	}

	/**
	 * Computes a public key from a private one.
	 *
	 * @param privKey regular private key
	 * @return regular public key
	 */
	public static PublicKey2 computePublicKey(PrivateKey3 privKey) {
		EllipticCurveParameters domainParams = privKey.getParams();
		EcPointMultiplier nativeField = new EcPointMultiplier(domainParams);
		CurvePoint product, base = domainParams.getBasePoint();
		// These Montgomery-one coordinates only initialize the output point, which multiply then
		// overwrites.
		product = new CurvePoint(nativeField.getField().getMontOne(), nativeField.getField().getMontOne());
		nativeField.multiply(base, privKey.getScalar(), product);
		return new PublicKey2(domainParams, product);
	}
}
