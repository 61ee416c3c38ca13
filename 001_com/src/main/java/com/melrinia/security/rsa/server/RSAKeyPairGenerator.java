/*
 * Exposes RSAKeyPairGen through the standard KeyPairGenerator API under the name RSA, and wraps
 * each generated pair in key classes that implement PublicKey and PrivateKey.
 */
package com.melrinia.security.rsa.server;

import com.melrinia.security.rsa.RSAKeyHolder;
import com.melrinia.security.rsa.RSAKeyPairGen;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class RSAKeyPairGenerator extends KeyPairGenerator {

    private RSAKeyPairGen keyPairGen = new RSAKeyPairGen();

    public RSAKeyPairGenerator() {
        super("RSA");
    }

    /**
     * A null SecureRandom is rejected by init with IllegalArgumentException. If this method is
     * never called, generation uses 1024 bits.
     */
    @Override
    public void initialize(int keySize, SecureRandom random) {
        keyPairGen.init(keySize, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        RSAKeyHolder keyHolder = keyPairGen.genKeyPair();
        PublicKey publicKey = new RSAPublicKey(keyHolder.getPublic());
        PrivateKey privateKey = new RSAPrivateKey(keyHolder.getPrivate());
        return new KeyPair(publicKey, privateKey);
    }

}
