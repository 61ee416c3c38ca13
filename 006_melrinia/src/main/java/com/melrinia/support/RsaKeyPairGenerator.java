/*
 * KeyPairGenerator registered under the name RSA. It passes the key size and randomness to an
 * RsaKeyEngine, then wraps each bundle that engine creates in public and private key objects.
 */
package com.melrinia.support;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

public class RsaKeyPairGenerator extends KeyPairGenerator {

    private RsaKeyEngine delegate = new RsaKeyEngine();

    public RsaKeyPairGenerator() {
        super("RSA");
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        delegate.configure(keySize, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        RsaKeyBundle bundle = delegate.createBundle();
        return new KeyPair(
                new RsaPublicKeyImpl(bundle.publicKey()),
                new RsaPrivateKeyImpl(bundle.privateKey()));
    }
}
