/*
 * Wraps the GOST R 34.10-2001 signing core as a provider SignatureEngine. initSign and initVerify
 * check the key wrapper type and unwrap it before handing it to the core. sign and verify then
 * forward the digest and signature bytes to that core.
 */
package com.melrinia.security.icrypto;

import com.melrinia.ui.Gost2001SignCore;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.provider.GostPrivateKey;
import com.melrinia.security.provider.SignatureEngine;

final class Gost2001Signer extends SignatureEngine {

    private final Gost2001SignCore signer;

    public Gost2001Signer() {
        super(StandardCryptoProvider.INSTANCE);
        this.signer = new Gost2001SignCore();
    }

    @Override
    public final void initSign(EncodedKeyView key) {
        if (!(key instanceof GostPrivateKey))
            throw new IllegalArgumentException(
                    "not GOST3410ECPrivateKeyWrapper: " + key);

        // Each initSign builds a new SecurePRNG over a new SecureRandomSource and gives it to the
        // core with the unwrapped private key.
        signer.initSign(((GostPrivateKey) key).getKey(),
                new SecurePRNG(new SecureRandomSource()));
    }

    @Override
    public final byte[] sign(byte[] dgst) {
        return signer.sign(dgst);
    }

    @Override
    public final void initVerify(PublicKey key) {
        // Only Gost2001PublicKey is accepted here; the exception message is just the key's string
        // form, which is "null" for a null key.
        if (!(key instanceof Gost2001PublicKey))
            throw new IllegalArgumentException(String.valueOf(key));
        signer.initVerify(((Gost2001PublicKey) key).getKeyValue());
    }

    @Override
    public final boolean verify(byte[] dgst, byte[] sgn) {
        return signer.verify(dgst, sgn);
    }
}
