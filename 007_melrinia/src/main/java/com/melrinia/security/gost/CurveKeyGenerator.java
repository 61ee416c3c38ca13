package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.ui.CurveParams;
import com.melrinia.ui.GostKeyPairBuilder;

/**
 * Pure-Java GOST R 34.10-94 key pair generator of the standard factory; keys come as the
 * Gost3410Parameters / GostAlgParameters pair that GostSignature2 takes. As in the other key
 * handlers, wipe() generates a new pair.
 */
final class CurveKeyGenerator extends GostKeyHandler {
    private CurveParams params;
    private SeededRandomGenerator random = null;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public CurveKeyGenerator(CurveParams params) {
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
        GostKeyPairBuilder builder = new GostKeyPairBuilder(params, random);
        builder.generate();
        privateKey = new Gost3410Parameters(builder.getPrivateKey());
        publicKey = new GostAlgParameters(builder.getPublicKey());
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
        if (!(privKey instanceof Gost3410Parameters))
            throw new IllegalArgumentException("not GOST3410PrivateKeyWrapper: " + privKey);
        return new GostAlgParameters(GostKeyPairBuilder.computePublicKey(((Gost3410Parameters) privKey).getKeyValue()));
    }
}
