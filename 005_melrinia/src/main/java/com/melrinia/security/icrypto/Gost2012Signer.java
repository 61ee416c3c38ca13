/*
 * Wraps the GOST R 34.10-2012 signing core as a provider SignatureEngine. Signing expects the
 * private-key wrapper produced by Gost2012KeyGenerator.getPrivate, which is a Gost2012PublicKey.
 * Verifying expects a GostPublicKey. After the type check and unwrap, sign and verify forward
 * their byte arrays to the core.
 */
package com.melrinia.security.icrypto;

import com.melrinia.ui.Gost2012SignCore;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.Gost2012PublicKey;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.provider.SignatureEngine;

final class Gost2012Signer extends SignatureEngine {

    private final Gost2012SignCore signer;

    public Gost2012Signer() {
        super(StandardCryptoProvider.INSTANCE);
        this.signer = new Gost2012SignCore();
    }

    @Override
    public final void initSign(EncodedKeyView key) {
        if (!(key instanceof Gost2012PublicKey))
            throw new IllegalArgumentException(
                    "not GOST3410ECPrivateKeyWrapper2012: " + key);
        // A fresh SecurePRNG is created for every initSign and handed to the core together with
        // the unwrapped private key value.
        signer.initSign(((Gost2012PublicKey) key).getKeyValue(),
                new SecurePRNG(new SecureRandomSource()));
    }

    @Override
    public final byte[] sign(byte[] dgst) {
        return signer.sign(dgst);
    }

    @Override
    public final void initVerify(PublicKey key) {
        if (!(key instanceof GostPublicKey))
            throw new IllegalArgumentException(
                    "not GOST3410ECPublicKeyWrapper2012" + key);
        // The core is given the key's parameters from getKeyParams, not the wrapper itself.
        signer.initVerify(((GostPublicKey) key).getKeyParams());
    }

    @Override
    public final boolean verify(byte[] dgst, byte[] sgn) {
        return signer.verify(dgst, sgn);
    }
}
