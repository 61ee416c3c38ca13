package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.ui.GostKeyPairGenerator;

/**
 * Pure-Java GOST R 34.10-2012 key pair generator of the standard factory; keys come as the
 * GostParameters / Gost3410KeyInfo pair that Gost2012Signer takes. As in the other key handlers,
 * wipe() generates a new pair.
 */
final class DomainKeyGenerator extends GostKeyHandler {
    private GOST3410ECParams2012 domain;
    private SeededRandomGenerator random = null;
    private GostKeyBase privateKey = null;
    private PublicKey publicKey = null;

    public DomainKeyGenerator(GOST3410ECParams2012 domain) {
        this.domain = domain;
    }

    @Override
    public void setEntropy(byte[] entropy) {
        this.random = new SeededRandomGenerator(entropy);
    }

    @Override
    public void wipe() {
        if (random == null)
            random = new SeededRandomGenerator(new SecureRandomSource());
        GostKeyPairGenerator generator = new GostKeyPairGenerator(domain, random);
        generator.generate();
        privateKey = new GostParameters(generator.getPrivateKey());
        publicKey = new Gost3410KeyInfo(generator.getPublicKey());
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
        if (!(privKey instanceof GostParameters))
            throw new IllegalArgumentException("not GOST3410ECPrivateKeyWrapper2012: " + privKey);
        return new Gost3410KeyInfo(GostKeyPairGenerator.derivePublicKey(((GostParameters) privKey).getKey()));
    }
}
