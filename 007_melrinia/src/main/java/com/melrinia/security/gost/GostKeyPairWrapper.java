package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.ui.EcKeyPairGen;

/**
 * Pure-Java GOST R 34.10-2001 key pair generator of the standard factory; keys come as the
 * GostPrivateKey / GostPublicKey pair that EcSignEngine takes. As in the other key handlers,
 * wipe() generates a new pair.
 */
final class GostKeyPairWrapper extends GostKeyHandler {
    private GOST3410ECParams params;
    private SeededRandomGenerator random = null;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public GostKeyPairWrapper(GOST3410ECParams params) {
        this.params = params;
    }

    @Override
    public void setEntropy(byte[] entropy) {
        this.random = new SeededRandomGenerator(entropy);
    }

    @Override
    public void wipe() {
        if (random == null)
            random = new SeededRandomGenerator(new SecureRandomSource());
        EcKeyPairGen generator = new EcKeyPairGen(params, random);
        generator.generate();
        privateKey = new GostPrivateKey(generator.getPrivateKey());
        publicKey = new GostPublicKey(generator.getPublicKey());
    }

    @Override
    public GostKeyBase getPrivateKey() {
        if (privateKey == null)
            throw new IllegalStateException("not generated");
        return privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        if (publicKey == null)
            throw new IllegalStateException("not generated");
        return publicKey;
    }

    @Override
    public PublicKey derivePublicKey(GostKeyBase privKey) {
        if (!(privKey instanceof GostPrivateKey))
            throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper: " + privKey);
        return new GostPublicKey(EcKeyPairGen.derivePublicKey(((GostPrivateKey) privKey).getKey()));
    }
}
