/*
 * Generates GOST R 34.10-2001 elliptic-curve key pairs through the core generator and exposes them
 * as provider key wrappers. One SecurePRNG is shared between this class and the engine, so seeds
 * passed to init affect every later generate. Each generate replaces the engine's pair and drops
 * the cached wrappers. getPrivate and getPublic then build their wrappers lazily on first request
 * and reuse them until the next generate.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECKeyPairGenerator;
import com.melrinia.security.core.GOST3410ECPrivateKey;
import com.melrinia.security.core.SecurePRNG;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.GostPrivateKey;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.provider.KeyPairCrypto;

final class Gost2001KeyGenerator extends KeyPairCrypto {

    private final GOST3410ECKeyPairGenerator engine;
    private final SecurePRNG random;
    private EncodedKeyView privateKey;
    private PublicKey publicKey;

    public Gost2001KeyGenerator(GOST3410ECParams ps) {
        super(StandardCryptoProvider.INSTANCE);
        // The PRNG is kept as a field and also handed to the engine, so updateSeed in init reaches
        // the same generator the engine draws from.
        this.random = new SecurePRNG(new SecureRandomSource());
        this.engine = new GOST3410ECKeyPairGenerator(ps, random);
    }

    @Override
    public final void init(byte[] seed) {
        random.updateSeed(seed);
    }

    @Override
    public final void generate() {
        engine.generate();
        // Clearing both caches forces the getters to rebuild wrappers from the newly generated
        // pair instead of returning the previous pair's keys.
        publicKey = null;
        privateKey = null;
    }

    @Override
    public final EncodedKeyView getPrivate() {
        if (privateKey == null)
            privateKey = new GostPrivateKey(engine.getPrivate());
        return privateKey;
    }

    @Override
    public final PublicKey getPublic() {
        if (publicKey == null)
            publicKey = new Gost2001PublicKey(engine.getPublic());
        return publicKey;
    }

    @Override
    public final PublicKey getPublic(EncodedKeyView key) {
        // Derives a public key from a supplied private key without touching the cached pair. Only
        // GostPrivateKey wrappers are accepted; any other type, including null, since instanceof
        // is false for null, fails with IllegalArgumentException.
        if (!(key instanceof GostPrivateKey))
            throw new IllegalArgumentException(
                    "not GOST3410ECPrivateKeyWrapper: " + key);
        GOST3410ECPrivateKey value = ((GostPrivateKey) key).getKey();
        return new Gost2001PublicKey(GOST3410ECKeyPairGenerator.getPublicByPrivate(value));
    }
}
