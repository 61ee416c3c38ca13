/*
 * Generates GOST R 34.10-2012 key pairs through Gost2012KeyCore and exposes them as provider key
 * wrappers. The SecurePRNG passed to the core is the same one seeded by init. generate replaces
 * the core's pair and clears the cached wrappers. The getters then rebuild those wrappers lazily
 * and reuse them until the next generate. The private value is wrapped as Gost2012PublicKey and
 * the public value as GostPublicKey.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.Gost2012KeyCore;
import com.melrinia.security.core.GOST3410ECPrivateKey2012;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.Gost2012PublicKey;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.provider.KeyPairCrypto;

final class Gost2012KeyGenerator extends KeyPairCrypto {

    private final Gost2012KeyCore engine;
    private final SecurePRNG random;
    private EncodedKeyView privateKey;
    private PublicKey publicKey;

    public Gost2012KeyGenerator(GOST3410ECParams2012 ps) {
        super(StandardCryptoProvider.INSTANCE);
        // Sharing this PRNG with the core means seeds given to init influence every subsequent
        // generate.
        this.random = new SecurePRNG(new SecureRandomSource());
        this.engine = new Gost2012KeyCore(ps, random);
    }

    @Override
    public final void init(byte[] seed) {
        random.updateSeed(seed);
    }

    @Override
    public final void generate() {
        engine.generate();
        // Resetting both caches keeps the getters from handing out wrappers of the previous pair.
        publicKey = null;
        privateKey = null;
    }

    @Override
    public final EncodedKeyView getPrivate() {
        // The private value is held in Gost2012PublicKey; getPublic(EncodedKeyView) and
        // Gost2012Signer expect this exact type.
        if (privateKey == null)
            privateKey = new Gost2012PublicKey(engine.getPrivateValue());
        return privateKey;
    }

    @Override
    public final PublicKey getPublic() {
        if (publicKey == null)
            publicKey = new GostPublicKey(engine.getPublicValue());
        return publicKey;
    }

    @Override
    public final PublicKey getPublic(EncodedKeyView key) {
        // Computes the public key for an arbitrary private key through the static
        // Gost2012KeyCore.encodePublic, leaving the cached pair alone. Only Gost2012PublicKey
        // instances are accepted; other types and null throw IllegalArgumentException.
        if (!(key instanceof Gost2012PublicKey))
            throw new IllegalArgumentException(
                    "not GOST3410ECPrivateKeyWrapper2012: " + key);
        GOST3410ECPrivateKey2012 value = ((Gost2012PublicKey) key).getKeyValue();
        return new GostPublicKey(Gost2012KeyCore.encodePublic(value));
    }
}
