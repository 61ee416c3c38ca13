package com.melrinia.security.core;

import java.security.SecureRandom;

/**
 * Generates key pairs over given or freshly generated domain parameters.
 *
 * @see  WordKey
 * @see  PrecomputedPublicKey
 */
public class RsaKeyPairGenerator {
    private SecureRandom random;
    private PrecomputedPublicKey publicKey = null;
    private WordKey privateKey = null;
    private GfPrecomputedElement params = null;

    /**
     * Creates key pair generator that generates its own domain parameters of given strength.
     *
     * @param  order strength in bits, from 512 to 3072 and a multiple of 64.
     * @param  source source of entropy.
     *
     * @see  GfPrecomputedElement
     */
    public RsaKeyPairGenerator(int order, SecureRandom source) {
        // Accepted strengths are 512 to 3072 bits in steps of 64, for example 576 or 1024, but not
        // 600.
        if (!(order < 512 || order > 3072 || order % 64 != 0)) {
            this.random = source;
            this.params = new DSTU4145KeyPairGenerator(order, source).generateKeyPair();
        } else {
            throw new IllegalArgumentException("strength must be from 512 - 3072 and a multiple of 64");
        }
    }

    /**
     * Creates key pair generator that uses given domain parameters.
     *
     * @param  params precomputed domain parameters.
     * @param  source entropy source that will be used to generate values from desired range.
     */
    public RsaKeyPairGenerator(GfPrecomputedElement params, SecureRandom source) {
        this.random = source;
        this.params = params;
    }

    /**
     * Generates new key pair, replacing any previously generated one.
     */
    public void generateKeyPair() {
        // Private value d is drawn from the range below order minus one and stored in a WordKey;
        // the public key is derived from it.
        int wordCount = params.getWordCount();
        int[] d = new int[wordCount];
        int[] qm1 = new int[wordCount];
        MultiPrecisionMath math = new MultiPrecisionMath(wordCount);

        // Computes order minus one as the exclusive upper bound passed to randomBelow.
        math.subtractInto(this.params.getOrderWords(), math.getOneVec(), qm1);
        math.randomBelow(this.random, qm1, d);
        this.privateKey = new WordKey(this.params, d);
        // Overwrites any earlier pair; both fields are set together here.
        this.publicKey = derivePublicKey(this.privateKey);
    }

    public PrecomputedPublicKey getPublicKey() {
        if (this.publicKey == null) {
            throw new IllegalStateException("key pair were not generated");
        } else {
            return this.publicKey;
        }
    }

    public WordKey getPrivateKey() {
        // Checks publicKey rather than privateKey; both become non-null together in
        // generateKeyPair.
        if (this.publicKey == null) {
            throw new IllegalStateException("key pair were not generated");
        } else {
            return this.privateKey;
        }
    }

    /**
     * Derives the public key from the private value of a private key.
     *
     * @param key a private key which public value to derive.
     *
     * @return a public key constructed from provided private key.
     *
     * @see WordKey
     * @see PrecomputedPublicKey
     */
    public static PrecomputedPublicKey derivePublicKey(WordKey key) {
        GfPrecomputedElement params = key.getKey();
        MontgomeryField engine = new MontgomeryField(params.getBaseWords());
        int[] result = new int[params.getWordCount()];

        // Exponentiates the parameter scalar by the private words using the parameters'
        // precomputed table; the unused second operand and table are passed as null.
        engine.modPowDual(params.getScalarWords(), key.getWords(), params.getPrecomputed(), null, null,
            null, result);

        return new PrecomputedPublicKey(params, result);
    }
}
