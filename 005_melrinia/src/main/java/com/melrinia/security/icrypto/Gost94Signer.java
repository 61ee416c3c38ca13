/*
 * Wraps the GOST R 34.10-94 signing core as a provider SignatureEngine. Signing takes the
 * GostPublicKey2 private wrapper from Gost94KeyGenerator, and verifying takes a Gost1994PublicKey.
 * Each init method checks the type, unwraps the key and configures the core; sign and verify just
 * forward bytes.
 */
package com.melrinia.security.icrypto;

import com.melrinia.ui.Gost94SignCore;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.Gost1994PublicKey;
import com.melrinia.security.provider.GostPublicKey2;
import com.melrinia.security.provider.SignatureEngine;

final class Gost94Signer extends SignatureEngine {

    private final Gost94SignCore signer;

    public Gost94Signer() {
        super(StandardCryptoProvider.INSTANCE);
        this.signer = new Gost94SignCore();
    }

    @Override
    public final void initSign(EncodedKeyView key) {
        if (!(key instanceof GostPublicKey2))
            throw new IllegalArgumentException(
                    "not GOST3410PrivateKeyWrapper: " + key);

        // Every initSign gets its own new SecurePRNG backed by a new SecureRandomSource.
        signer.initSign(((GostPublicKey2) key).getKey(),
                new SecurePRNG(new SecureRandomSource()));
    }

    @Override
    public final byte[] sign(byte[] dgst) {
        return signer.sign(dgst);
    }

    @Override
    public final void initVerify(PublicKey key) {
        // The exception message is the key's string form, "null" when no key is given.
        if (!(key instanceof Gost1994PublicKey))
            throw new IllegalArgumentException(String.valueOf(key));
        signer.initVerify(((Gost1994PublicKey) key).getKeyValue());
    }

    @Override
    public final boolean verify(byte[] dgst, byte[] sgn) {
        return signer.verify(dgst, sgn);
    }
}
