/*
 * Overrides each factory method of CryptoFactory so that it asks the static CryptoFactory.instance
 * first and, when that call throws, makes the identical call on CryptoFactory.fallbackInstance.
 * Both static fields are shared with CryptoFactory and are read on every call rather than captured
 * at construction, so reassigning them changes the routing of later calls at once. Arguments are
 * forwarded unchanged and nothing is cached, so each request reaches at most two instances, in a
 * fixed order.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.KeyStoreLoader;

/**
 * Sends each request to the primary instance first, and if that throws, repeats the same call on
 * fallbackInstance. Anything the fallback throws is passed on to the caller.
 */
public class FallbackCryptoFactory extends CryptoFactory {
    /**
     * The byte argument only chooses the superclass constructor, and the byte-taking overload
     * below also comes back here.
     */
    FallbackCryptoFactory() {
        // Both constructors are package-private, so only classes in this package can create this
        // factory.
        super((byte)0);
    }
    
    /**
     * Every method below follows the same try-primary-then-fallback pattern. Only failures of type
     * CryptoException trigger the fallback here.
     */
    @Override
    public GostCipher getCipherECB() {
        // Only the primary call sits inside the try. The caught exception is discarded, so when
        // the fallback also fails, the caller sees only the fallback's exception.
        try {
            return CryptoFactory.instance.getCipherECB();
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherECB();
        }
    }
    
    @Override
    public GostCipher getCipherECB(GOST28147CipherParams key) {
        try {
            // The caller's key reference goes to the primary and then, on failure, to the fallback
            // without being copied here.
            return CryptoFactory.instance.getCipherECB(key);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherECB(key);
        }
    }
    
    @Override
    public GostCipher getCipherOFB() {
        try {
            return CryptoFactory.instance.getCipherOFB();
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherOFB();
        }
    }

    @Override
    public GostCipher getCipherOFB(GOST28147CipherParams key) {
        try {
            return CryptoFactory.instance.getCipherOFB(key);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherOFB(key);
        }
    }
    
    @Override
    public GostCipher getCipherCFB() {
        try {
            return CryptoFactory.instance.getCipherCFB();
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherCFB();
        }
    }

    @Override
    public GostCipher getCipherCFB(GOST28147CipherParams key) {
        try {
            return CryptoFactory.instance.getCipherCFB(key);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getCipherCFB(key);
        }
    }
    
    @Override
    public CryptoEngine getMacEngine() {
        try {
            return CryptoFactory.instance.getMacEngine();
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getMacEngine();
        }
    }

    @Override
    public CryptoEngine getMacEngine(GOST28147CipherParams key) {
        try {
            return CryptoFactory.instance.getMacEngine(key);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getMacEngine(key);
        }
    }

    @Override
    public DigestBase getDigestEngine() {
        try {
            return CryptoFactory.instance.getDigestEngine();
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getDigestEngine();
        }
    }

    @Override
    public DigestBase getDigestEngine(GOST28147CipherParams key) {
        try {
            return CryptoFactory.instance.getDigestEngine(key);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getDigestEngine(key);
        }
    }

    @Override
    public DigestBase getDigestEngine2012(int encType) {
        try {
            // encType is passed on as it is. For example, a primary that inherits
            // AbstractCryptoFactory's default ignores the size, throws CryptoException with code
            // Digest2012, and so sends the request on to the fallback.
            return CryptoFactory.instance.getDigestEngine2012(encType);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getDigestEngine2012(encType);
        }
    }

    @Override
    public KeyPairCrypto getKeyGenerator(GostAlgParams params, CryptoProviderType... providerCodes) {
        try {
            // The varargs array is forwarded as one array object. A call with no provider codes
            // hands a zero-length array to both instances, and params is not checked here, so type
            // dispatch happens inside each instance.
            return CryptoFactory.instance.getKeyGenerator(params, providerCodes);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getKeyGenerator(params, providerCodes);
        }
    }

    /**
     * Overloads that take a KeyStoreLoader also fall back on ForbiddenCryptoException and
     * FaultyCryptoException, not just on CryptoException.
     */
    @Override
    public KeyPairCrypto getKeyGenerator(GostAlgParams params, KeyStoreLoader loader) {
        try {
            // Exceptions outside these three types and their subtypes skip the fallback entirely.
            // An example is the NullPointerException raised when CryptoFactory.instance is null.
            return CryptoFactory.instance.getKeyGenerator(params, loader);
        } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
            return CryptoFactory.fallbackInstance.getKeyGenerator(params, loader);
        }
    }

    @Override
    public SignatureEngine getSignEngine(GostAlgParams params, CryptoProviderType... providerCodes) {
        try {
            // The sign engine is requested with the same params and codes on both instances, so
            // the fallback chooses its own engine from the same inputs.
            return CryptoFactory.instance.getSignEngine(params, providerCodes);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getSignEngine(params, providerCodes);
        }
    }

    /**
     * Forbidden and faulty providers fall back here as well, and this matches the loader-based key
     * generator overload.
     */
    @Override
    public SignatureEngine getSignEngine(GostAlgParams params, KeyStoreLoader loader) {
        try {
            return CryptoFactory.instance.getSignEngine(params, loader);
        } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
            return CryptoFactory.fallbackInstance.getSignEngine(params, loader);
        }
    }

    @Override
    public SecureRandomBase getRndGenerator(CryptoProviderType... providerCodes) {
        try {
            // A random generator from the fallback is returned in the same way as one from the
            // primary, so callers cannot tell which instance supplied it.
            return CryptoFactory.instance.getRndGenerator(providerCodes);
        } catch (CryptoException e) {
            return CryptoFactory.fallbackInstance.getRndGenerator(providerCodes);
        }
    }

    /**
     * The loader-based random generator has the same wider catch as the other loader overloads.
     */
    @Override
    public SecureRandomBase getRndGenerator(KeyStoreLoader loader) {
        try {
            return CryptoFactory.instance.getRndGenerator(loader);
        } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
            return CryptoFactory.fallbackInstance.getRndGenerator(loader);
        }
    }

    FallbackCryptoFactory(byte b) {
        // Delegating to this() runs super((byte)0) regardless of b, so the byte passed here has no
        // effect on the created object.
        this();
    }
}
