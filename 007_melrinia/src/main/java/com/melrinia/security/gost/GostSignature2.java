/*
 * Bridges the generic signer interface to a Gost3410Signer. Private and public keys are unwrapped
 * from their wrapper types and handed to it, and sign and verify pass data straight through.
 * Signing randomness comes from a generator seeded by a new SecureRandomSource, created on each
 * setPrivateKey call.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.Gost3410Signer;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

class GostSignature2
extends GostSignerBase {
    private Gost3410Signer signer = new Gost3410Signer();

    public GostSignature2() {
    }

    @Override
    public void setPrivateKey(GostKeyBase gostKeyBase) {
        // Any other key type is rejected with IllegalArgumentException before the signer is
        // touched, so a key set earlier stays in place.
        if (!(gostKeyBase instanceof Gost3410Parameters)) {
            throw new IllegalArgumentException("not GOST3410PrivateKeyWrapper: " + gostKeyBase);
        }
        this.signer.setPrivateKey(((Gost3410Parameters)gostKeyBase).getKeyValue(), new SeededRandomGenerator(new SecureRandomSource()));
    }

    @Override
    public byte[] sign(byte[] data) {
        return this.signer.sign(data);
    }

    @Override
    public void setPublicKey(PublicKey publicKey) {
        if (!(publicKey instanceof GostAlgParameters)) {
            throw new IllegalArgumentException("" + publicKey);
        }
        this.signer.setPublicKey(((GostAlgParameters)publicKey).getKeyData());
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) {
        return this.signer.verify(data, signature);
    }
}
