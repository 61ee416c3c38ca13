/*
 * Pairs an RSA public key spec with its private key. The constructor rejects a null for either
 * one, and nothing here reassigns the fields, so both getters return non-null.
 */
package com.melrinia.ui;

public class KeyPairHolder {
    private RsaKeySpec publicKey;
    private RsaPrivateKey2 privateKey;


    public KeyPairHolder(RsaKeySpec publicKey, RsaPrivateKey2 privateKey) {
        if (publicKey == null) {
            throw new IllegalArgumentException("null public key");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("null private key");
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }


    public RsaKeySpec getPublicKey() {
        return publicKey;
    }

    public RsaPrivateKey2 getPrivateKey() {
        return privateKey;
    }
}
