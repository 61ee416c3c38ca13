package com.melrinia.security.core;

/**
 * Elliptic curve digital signature generation and verification.
 * <p>Signatures consist of integers <code>r</code> and <code>s</code>
 * stored in a single 64-byte array.</p>
 */

public final class DigitalSigner {
	/**
	 * Keeps generation state (private key and random source) and verification state (public key
	 * and table) apart; at most one of them is set at a time.
	 */
	private SeededRandomGenerator randomSource;
	private PrivateKey2 privateKey = null;
	private int[] publicKey = null;
	private int[][] publicKeyTable = null;
    private Gost3410DomainParams domainParams;
	private MontgomeryField orderMath;
	private MontgomeryField fieldMath;
	private final byte[] rBytes;
	private final byte[] sBytes;
    /**
     * Working buffers are reused across calls, so an instance must not be shared between threads
     * without outside locking.
     */
    private final int[] rValue = new int[32];
    private final int[] sValue = new int[32];
    private final int[] scratchA = new int[32];
    private final int[] scratchB = new int[32];
    private final int[] scratchC = new int[32];
    private final int[] scratchD = new int[32];

    /**
	 * Create a signature engine and allocate required buffers.
	 */
	
	public DigitalSigner() {
        // The hash buffer is twice the scalar width, leaving room for the full-width value that
        // montgomeryReduce and divideWords take as input.
        hashValue = new int[64];
        rBytes = new byte[32];
        sBytes = new byte[32];
    }

    private final int[] hashValue;
    private final int[] scratchE = new int[32];
    private final int[] scratchF = new int[32];

	/**
	 * Initialises this signature instance for generation mode.
	 *
	 * @param  	key 					the private key used for generating signatures
	 * @param	randomSource			the random source used to generate signatures
	 */
	public final void initSign(PrivateKey2 key, SeededRandomGenerator randomSource) {
		// The Montgomery contexts are rebuilt only when the domain changes; reusing the same
		// parameters keeps them.
		if (!key.getParameters().equals(domainParams)) {
			domainParams = key.getParameters();
			orderMath = new MontgomeryField(domainParams.getModulusWords());
			fieldMath = new MontgomeryField(domainParams.getOrderWords());
		}
		this.randomSource = randomSource;
		privateKey = key;
		publicKey = null;
		// Clearing the public key switches the instance out of verification mode.
		publicKeyTable = null;
	}

	/**
	 * Generate the signature for the supplied hash.
	 *
	 * @param  	hash 					hash to generate the signature for
	 * 
	 * @return	the signature for the supplied hash
	 * 
	 * @throws 	IllegalArgumentException if <code>hash</code> length is not 32 bytes
	 * @throws 	IllegalStateException 	if cipher is not initialized for generation
	 */
	public final byte[] generateSignature(byte[] hash) {
		
		if (privateKey == null) {
			if (publicKey != null)
				throw new IllegalStateException("instance is initialized for verification of digital signature");
	        else
	            throw new IllegalStateException("instance was not initialized");
		}
		if (hash.length != 32)
			throw new IllegalArgumentException("wrong hash length");

		final int[] g = domainParams.getGeneratorWords();
		final MultiPrecisionMath mp = orderMath.getNatOps();

        // The hash is read as an integer and reduced mod the order; a zero result is replaced by
        // one.
        Utils.fromByteArray(hash, hashValue);
        fieldMath.montgomeryReduce(hashValue, scratchA);
		if (MultiPrecisionMath.equals(scratchA, mp.getZeroVec()))
            Utils.copy(mp.getOneVec(), scratchA);

        while (true) {
			// Per-signature random value in the range below the order; it is never written to the
			// result, and it is cleared once s is formed.
			mp.randomBelowFrom(randomSource, fieldMath.getModulus(), scratchB);

            orderMath.modPowDual(g, scratchB, domainParams.getPrecomputations(), null, null, null, rValue);

            // The product is reduced mod the order to give r; a zero r makes the loop draw a new
            // random value.
            Utils.copy(rValue, hashValue);
            mp.divideWords(hashValue, fieldMath.getModulus(), null, rValue);
			if (MultiPrecisionMath.equals(rValue, mp.getZeroVec()))
                continue;

            // s = r*d + k*e mod order, where d is the private key, k the random value and e the
            // reduced hash.
            fieldMath.multiplyAndReduce(rValue, privateKey.getValueArray(), sValue);
            fieldMath.multiplyAndReduce(scratchB, scratchA, scratchB);
            fieldMath.addMod(sValue, scratchB, sValue);

            Utils.clean(scratchB);
			// A zero s is not valid, so a new attempt is made.
			if (!MultiPrecisionMath.equals(sValue, mp.getZeroVec()))
				break;
		}

		// Layout is r in bytes 0 to 31, followed by s in bytes 32 to 63.
		byte[] signature = new byte[64];
		Utils.toByteArray(rValue, rBytes);
		Utils.toByteArray(sValue, sBytes);
		System.arraycopy(rBytes, 0, signature, 	0, 32);
		System.arraycopy(sBytes, 0, signature, 32, 32);
		return signature;
	}

	/**
	 * Initialises this signature instance for verification mode.
	 *
	 * @param  	key 					the public key used for verifying signatures
	 */
	public final void initVerify(PrecomputedVerifier key) {
		if (!key.getPublicKey().equals(domainParams)) {
			domainParams = key.getPublicKey();
			orderMath = new MontgomeryField(domainParams.getModulusWords());
			fieldMath = new MontgomeryField(domainParams.getOrderWords());
		}
		publicKey = key.getValue();
		publicKeyTable = key.getPrecomputedTable();
		// Clearing the private key switches the instance out of generation mode.
		privateKey = null;
	}

	/**
	 * Verify the signature for the supplied hash.
	 *
	 * @param  	hash 					hash value to be verified
	 * @param  	signature				hash signature to be verified
	 * 
	 * @return	true if the signature is valid, false otherwise
	 * 
	 * @throws 	IllegalArgumentException if <code>hash</code>
	 * 			or <code>signature</code> length is not valid
	 * @throws 	IllegalStateException 	if cipher is not initialized for verification
	 */
	public final boolean verifySignature(byte[] hash, byte[] signature) {		
		if (publicKey == null) {
			if (privateKey != null)	
				throw new IllegalStateException("instance is initialized for generation of digital signature");		
			else
				throw new IllegalStateException("instance was not initialized");
		}
		if (hash.length != 32)
			throw new IllegalArgumentException("wrong hash length");
		if (signature.length != 64)
			throw new IllegalArgumentException("wrong sign length");

        final int[] g = domainParams.getGeneratorWords();
		final MultiPrecisionMath mp = orderMath.getNatOps();

		System.arraycopy(signature, 0, rBytes, 0, 32);
        Utils.fromByteArray(rBytes, rValue);
		System.arraycopy(signature, 32, sBytes, 0, 32);
        Utils.fromByteArray(sBytes, sValue);

		// r and s must each lie in the range 1 to order minus 1; any other value is rejected
		// without further computation.
		if ((MultiPrecisionMath.compareMagnitude(rValue, fieldMath.getModulus()) >= 0) ||
				(MultiPrecisionMath.compareMagnitude(sValue, fieldMath.getModulus()) >= 0) ||
				(MultiPrecisionMath.compareMagnitude(rValue, mp.getZeroVec()) <= 0) ||
				(MultiPrecisionMath.compareMagnitude(sValue, mp.getZeroVec()) <= 0))
			return false;

        Utils.fromByteArray(hash, hashValue);
        fieldMath.montgomeryReduce(hashValue, scratchA);                // e = hash mod q

		if (MultiPrecisionMath.equals(scratchA, mp.getZeroVec()))
            Utils.copy(mp.getOneVec(), scratchA);

        fieldMath.modInverse(scratchA, scratchE);                       // v = 1/e
        fieldMath.subMod(fieldMath.getModulus(), rValue, scratchD); // z2 = -r * v
        fieldMath.multiplyMod(scratchE, scratchD, scratchD);
        fieldMath.multiplyMod(scratchE, sValue, scratchC);              // z1 = s * v

		// Computes z1*G + z2*Q in one pass, using the domain table for G and the key's own table
		// for Q.
		orderMath.modPowDual(g, scratchC, domainParams.getPrecomputations(), publicKey, scratchD, publicKeyTable, scratchF);

        Utils.copy(scratchF, hashValue);
        // The result is reduced mod the order and must equal r for the signature to be valid.
        mp.divideWords(hashValue, fieldMath.getModulus(), null, scratchF);
        return (MultiPrecisionMath.equals(scratchF, rValue));
	}
}
