package com.melrinia.util;

/**
 * Holds a PrivateKey and its corresponding RsaPublicKey.
 */
public class SigningKeyPair {

    private PrivateKeyHolder privateKey;
    private RsaPublicKey publicKey;


    /**
     * Constructs an instance for a public and private key pair.
     *
     * @param publicKey  the public key
     * @param privateKey the private key
     */
    public SigningKeyPair(RsaPublicKey publicKey, PrivateKeyHolder privateKey) {
        // Neither key may be null, so the getters never return null.
        if (publicKey == null) {
            throw new IllegalArgumentException("null public key");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("null private key");
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }


    /**
     * Returns the public key.
     *
     * @return the public key
     */
    public RsaPublicKey getPublicKey() {
        return publicKey;
    }


    /**
     * Returns the private key.
     *
     * @return the private key
     */
    public PrivateKeyHolder getPrivateKey() {
        return privateKey;
    }

}
