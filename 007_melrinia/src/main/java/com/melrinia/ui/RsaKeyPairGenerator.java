package com.melrinia.ui;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Creates RSA key pair.
 */
public class RsaKeyPairGenerator extends KeyPairGenerator {
    private RsaKeyGenerator keyGenerator;

    /**
     * Default constructor for the "RSA" algorithm.
     */
    public RsaKeyPairGenerator() {
        // The generator is registered under the "RSA" algorithm name.
        super("RSA");
        keyGenerator = new RsaKeyGenerator();
    }

    /**
     * Initializes the key generator for a certain keysize, using the given
     * source of randomness.
     *
     * @param keysize The number of bits of the keys to generate.
     * @param random  The source of randomness for the key generator.
     */
    public void initialize(int keysize, SecureRandom random) {
        // Passes the key size and randomness on unchanged; no range check is made here.
        keyGenerator.setParams(keysize, random);
    }

    /**
     * Generates a key pair.
     *
     * @return the generated key pair.
     */
    public KeyPair generateKeyPair() {
        // Wraps the generated halves in key classes; the private key uses the GostPrivateKey
        // wrapper.
        KeyPairHolder keys = keyGenerator.generate();
        return new KeyPair(
                new RsaPublicKey(keys.getPublicKey()),
                new GostPrivateKey(keys.getPrivateKey()));

    }
}
