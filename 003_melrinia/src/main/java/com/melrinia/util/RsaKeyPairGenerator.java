package com.melrinia.util;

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
        this.keyGenerator.init(keysize, seed);
    }

    @Override
    public KeyPair generateKeyPair() {
        SigningKeyPair pair = this.keyGenerator.generate();
        return new KeyPair(new RsaPublicKey2(pair.getPublicKey()), new RsaPrivateKey(pair.getPrivateKey()));
    }
}
