/*
 * RSA KeyPairGenerator that delegates to an RsaKeyGenerator and repackages its result into this
 * package's key classes.
 */
package com.melrinia.util;

import com.melrinia.ui.KeyPairHolder;
import com.melrinia.ui.RsaKeyGenerator;
import com.melrinia.ui.RsaPrivateKey2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public class RsaKeyPairGenerator extends KeyPairGenerator {

    private RsaKeyGenerator keyGenerator = new RsaKeyGenerator();

    public RsaKeyPairGenerator() {
        super("RSA");
    }

    @Override
    public void initialize(int keysize, SecureRandom seed) {
        // Key size and random source are only stored in the generator. The actual work happens in
        // generateKeyPair.
        this.keyGenerator.setParams(keysize, seed);
    }

    @Override
    public KeyPair generateKeyPair() {
        KeyPairHolder pair = this.keyGenerator.generate();
        RsaPrivateKey2 key = pair.getPrivateKey();
        // The public key keeps the modulus and exponent. The private key is built from its
        // exponent and only the primes p and q of its CRT parameters.
        return new KeyPair(new RsaPublicKey2(pair.getPublicKey().getModulus(), pair.getPublicKey().getExponent()),
                new RsaPrivateKey(key.getExponent(), new RsaPrimePair(key.getCrtParams().getP(), key.getCrtParams().getQ())));
    }
}
