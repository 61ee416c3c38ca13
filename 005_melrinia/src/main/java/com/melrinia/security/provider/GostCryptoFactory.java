/*
 * Supplies GOST cipher, MAC, digest, key-generator, signature and random engines from the
 * CryptoFactory base, set up for the standard provider type only. Each getter calls the matching
 * base method and rethrows its checked CryptoException wrapped in a RuntimeException, so callers
 * handle no checked exceptions. The no-argument cipher, MAC and digest getters route through their
 * keyed overloads with the default parameters. Overloads that take provider types or a key store
 * drop that argument and call the single-argument base method. The constructor is private, so
 * instances are created only inside this class.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.KeyStoreLoader;

/**
 * Представляет поставщика ГОСТовских криптоалгоритмов.
 */
public class GostCryptoFactory
    extends CryptoFactory
{
    /**
     * Sets up the standard provider only; a failure here is rethrown unchecked.
     */
    private GostCryptoFactory() {
        // Runs before any getter can be reached; a FaultyCryptoException stops construction and
        // becomes the cause of the thrown RuntimeException.
        try {
            init(CryptoProviderType.STANDARD);

        } catch (FaultyCryptoException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The no-argument form calls this class's keyed overload rather than super, so a subclass that
     * overrides the keyed method also changes what the no-argument one returns.
     */
    @Override
    public GostCipher getCipherECB() {
        // The no-argument getters all use GOST28147CipherParams.DEFAULT_1.
        return getCipherECB(GOST28147CipherParams.DEFAULT_1);
    }

    @Override
    public GostCipher getCipherECB(GOST28147CipherParams key) {
        // Each override turns the checked CryptoException into a RuntimeException so callers need
        // no throws clause.
        try {
            return super.getCipherECB(key);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GostCipher getCipherOFB() {
        // Same routing as ECB: the keyed override does the wrapping, so the exception is wrapped
        // only once.
        return getCipherOFB(GOST28147CipherParams.DEFAULT_1);
    }

    @Override
    public GostCipher getCipherOFB(GOST28147CipherParams key) {
        try {
            return super.getCipherOFB(key);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GostCipher getCipherCFB() {
        return getCipherCFB(GOST28147CipherParams.DEFAULT_1);
    }

    @Override
    public GostCipher getCipherCFB(GOST28147CipherParams key) {
        try {
            return super.getCipherCFB(key);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public CryptoEngine getMacEngine() {
        // The MAC engine is built from the same default cipher parameters as the ciphers.
        return getMacEngine(GOST28147CipherParams.DEFAULT_1);
    }

    @Override
    public CryptoEngine getMacEngine(GOST28147CipherParams key) {
        try {
            return super.getMacEngine(key);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DigestBase getDigestEngine() {
        // The digest engine also takes cipher parameters, and the default set is used here.
        return getDigestEngine(GOST28147CipherParams.DEFAULT_1);
    }

    @Override
    public DigestBase getDigestEngine(GOST28147CipherParams key) {
        try {
            return super.getDigestEngine(key);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DigestBase getDigestEngine2012(int digestSize) {
        // digestSize is passed through unchanged, with no check in this class.
        try {
            return super.getDigestEngine2012(digestSize);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public KeyPairCrypto getKeyGenerator
        (GostAlgParams algParams, CryptoProviderType... providerTypes)
    {
        try {
            // The provider types are ignored; the key generator comes from the provider chosen in
            // the constructor.
            return super.getKeyGenerator(algParams);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public KeyPairCrypto getKeyGenerator
        (GostAlgParams algParams, KeyStoreLoader loader)
    {
        try {
            // The loader is ignored as well.
            return super.getKeyGenerator(algParams);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SignatureEngine getSignEngine
        (GostAlgParams algParams, CryptoProviderType... providerTypes)
    {
        try {
            // An empty providerTypes array makes no difference, since the array is never read.
            return super.getSignEngine(algParams);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SignatureEngine getSignEngine
        (GostAlgParams algParams, KeyStoreLoader ks)
    {
        try {
            // Both getSignEngine overloads ignore their second argument.
            return super.getSignEngine(algParams);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SecureRandomBase getRndGenerator
        (CryptoProviderType... providerTypes)
    {
        try {
            // Provider types and key store are ignored for the random generator too.
            return super.getRndGenerator();

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SecureRandomBase getRndGenerator(KeyStoreLoader ks) {
        try {
            // Returns the same kind of generator as the provider-type overload, whatever loader is
            // given.
            return super.getRndGenerator();

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }
}
