/*
 * Generates GOST R 34.10-94 key pairs through Gost94KeyCore and exposes them as provider key
 * wrappers. The private value is wrapped as GostPublicKey2 and the public value as
 * Gost1994PublicKey. One SecurePRNG is shared with the core and reseeded by init. generate
 * replaces the pair and clears both cached wrappers. The getters then recreate those wrappers on
 * first use.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.ui.Gost94KeyCore;
import com.melrinia.security.core.GOST3410PrivateKey;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.Gost1994PublicKey;
import com.melrinia.security.provider.GostPublicKey2;
import com.melrinia.security.provider.KeyPairCrypto;

final class Gost94KeyGenerator extends KeyPairCrypto {

    private final Gost94KeyCore engine;
    private final SecurePRNG random;
    private EncodedKeyView privateKey;
    private PublicKey publicKey;

    public Gost94KeyGenerator(GOST3410Params ps) {
        super(StandardCryptoProvider.INSTANCE);
        // Because the core receives this same PRNG, seeds added in init take effect on the next
        // generate.
        this.random = new SecurePRNG(new SecureRandomSource());
        this.engine = new Gost94KeyCore(ps, random);
    }

    @Override
    public final void init(byte[] seed) {
        random.updateSeed(seed);
    }

    @Override
    public final void generate() {
        engine.generate();
        // Without this reset, getPrivate and getPublic would keep returning wrappers of the
        // earlier pair.
        publicKey = null;
        privateKey = null;
    }

    @Override
    public final EncodedKeyView getPrivate() {
        if (privateKey == null)
            privateKey = new GostPublicKey2(engine.getPrivateValue());
        return privateKey;
    }

    @Override
    public final PublicKey getPublic() {
        if (publicKey == null)
            publicKey = new Gost1994PublicKey(engine.getPublicValue());
        return publicKey;
    }

    @Override
    public final PublicKey getPublic(EncodedKeyView key) {
        // Derives the public key of a given private key via the static Gost94KeyCore.encodePublic,
        // independent of the cached pair. Only GostPublicKey2 is accepted; anything else, null
        // included, raises IllegalArgumentException.
        if (!(key instanceof GostPublicKey2))
            throw new IllegalArgumentException(
                    "not GOST3410PrivateKeyWrapper: " + key);
        GOST3410PrivateKey value = ((GostPublicKey2) key).getKey();
        return new Gost1994PublicKey(Gost94KeyCore.encodePublic(value));
    }
}
