/*
 * Adapts a SignatureEngine to the GostSignerBase contract. setPrivateKey puts the engine into
 * signing mode and setPublicKey into verifying mode. For that reason, sign must follow
 * setPrivateKey and verify must follow setPublicKey. Any other key type is rejected with
 * IllegalArgumentException.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.ui.SignatureEngine;

class Gost2012Signer extends GostSignerBase {

    private SignatureEngine engine;

    public Gost2012Signer() {
        engine = new SignatureEngine();
    }

    @Override
    public void setPrivateKey(GostKeyBase privateKey) {
        if (privateKey instanceof GostParameters) {
            // Each call builds a new SeededRandomGenerator over a fresh SecureRandomSource, so
            // every private key gets its own random stream.
            engine.initSign(((GostParameters) privateKey).getKey(), new SeededRandomGenerator(new SecureRandomSource()));
        } else {
            throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper2012: " + privateKey);
        }
    }

    @Override
    public byte[] sign(byte hash[]) {
        // The hash is passed to the engine unchanged, so any length or format checks happen inside
        // SignatureEngine.
        return engine.generateSignature(hash);
    }

    @Override
    public void setPublicKey(PublicKey publicKey) {
        if (publicKey instanceof Gost3410KeyInfo) {
            engine.initVerify(((Gost3410KeyInfo) publicKey).getKeyData());
        } else {
            throw new IllegalArgumentException("not GOST3410ECPublicKeyWrapper2012" + publicKey);
        }
    }

    @Override
    public boolean verify(byte digest[], byte signature[]) {
        return engine.verifySignature(digest, signature);
    }
}
