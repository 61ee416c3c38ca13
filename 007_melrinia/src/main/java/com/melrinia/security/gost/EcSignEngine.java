package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.ui.GostSigner;

/**
 * Pure-Java GOST R 34.10-2001 signer of the standard factory over GostSigner; the private key
 * must be set before sign, the public key before verify.
 */
class EcSignEngine extends GostSignerBase {
    private GostSigner signer = new GostSigner();

    public EcSignEngine() {
    }

    @Override
    public void setPrivateKey(GostKeyBase key) {
        if (!(key instanceof GostPrivateKey)) {
            throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper: " + key);
        }
        this.signer.initSign(((GostPrivateKey) key).getKey(), new SeededRandomGenerator(new SecureRandomSource()));
    }

    @Override
    public byte[] sign(byte[] hash) {
        return this.signer.sign(hash);
    }

    @Override
    public void setPublicKey(PublicKey key) {
        if (!(key instanceof GostPublicKey)) {
            throw new IllegalArgumentException("" + key);
        }
        this.signer.initVerify(((GostPublicKey) key).getKeyData());
    }

    @Override
    public boolean verify(byte[] hash, byte[] signature) {
        return this.signer.verify(hash, signature);
    }
}
