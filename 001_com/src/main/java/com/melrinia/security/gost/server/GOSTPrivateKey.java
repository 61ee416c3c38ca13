package com.melrinia.security.gost.server;

import com.melrinia.security.util.Utils;

import java.security.PrivateKey;

public class GOSTPrivateKey implements PrivateKey {
    private com.melrinia.security.EncodedKeyView key;

    /**
     * A null key is stored as is. getEncoded then throws NullPointerException.
     */
    public GOSTPrivateKey(com.melrinia.security.EncodedKeyView key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return "GOST";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return this.key.getEncoded();
    }

    /**
     * Returns the wrapped core key itself, the same object getEncoded delegates to.
     */
    public com.melrinia.security.EncodedKeyView getKey() {
        return this.key;
    }

    public String toString() {
        // The key material is not included.
        return getAlgorithm() + " private key";
    }
}
