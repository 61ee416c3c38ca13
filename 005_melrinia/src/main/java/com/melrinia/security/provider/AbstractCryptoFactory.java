/*
 * Base class for factories that build GOST cipher, MAC, digest, key-generation, signature and
 * random engines on top of a non-null CryptoProvider. Each algorithm method here throws a
 * CryptoException naming its GostAlgorithm, so a subclass supports an algorithm only by overriding
 * that method. The two final methods, getKeyGenerator and getSignEngine, choose the 1994, 2001 or
 * 2012 creation hook from the runtime type of the GostAlgParams they receive.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.GostAlgParams;

/**
 * Базовый класс фабрик объектов ГОСТ-криптографии.
 */
public abstract class AbstractCryptoFactory {
	protected CryptoProvider provider;

	protected AbstractCryptoFactory(final CryptoProvider provider) {
		// Rejecting null here means a subclass starts with a provider it can use from its first
		// call.
		if (provider == null) {
			throw new IllegalArgumentException("null");
		}

		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	public GostCipher getCipherECB(final GOST28147CipherParams key)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.CipherECB);
	}

	public GostCipher getCipherOFB(final GOST28147CipherParams key)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.CipherOFB);
	}

	public GostCipher getCipherCFB(final GOST28147CipherParams key)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.CipherCFB);
	}

	public CryptoEngine getMacEngine(final GOST28147CipherParams key)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Mac);
	}

	public DigestBase getDigestEngine(final GOST28147CipherParams key)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Digest1994);
	}

    /**
     * The size argument is not read here; only an override gives it meaning.
     */
    public DigestBase getDigestEngine2012(int size)
            throws CryptoException {
        throw new CryptoException(GostAlgorithm.Digest2012);
    }
	
	protected KeyPairCrypto createKeyGenerator1994(
			final GOST3410Params paramSpec) throws CryptoException {
		throw new CryptoException(GostAlgorithm.KeyGen1994);
	}

	protected KeyPairCrypto createKeyGenerator2001(
			final GOST3410ECParams curve) throws CryptoException {
		throw new CryptoException(GostAlgorithm.KeyGen2001);
	}
    
    protected KeyPairCrypto createKeyGenerator2012(
            final GOST3410ECParams2012 params) throws CryptoException {
        throw new CryptoException(GostAlgorithm.KeyGen2012);
    }
	
	/**
	 * Dispatch goes by runtime type, checked in this order: GostParameterSpec, then
	 * GostCurveParams, then GostParameterSet. For example, a GostCurveParams has its getCurve()
	 * result passed to createKeyGenerator2001. A null or any other type matches no branch and ends
	 * in IllegalArgumentException, not CryptoException.
	 */
	final public KeyPairCrypto getKeyGenerator(final GostAlgParams params)
            throws CryptoException {
		if (params instanceof GostParameterSpec) {
			return createKeyGenerator1994(((GostParameterSpec)params).getParams());
		} else if (params instanceof GostCurveParams) {
			return createKeyGenerator2001(((GostCurveParams)params).getCurve());
		} else if (params instanceof GostParameterSet) {
			return createKeyGenerator2012(((GostParameterSet)params).getParams());
		} else {
			throw new IllegalArgumentException("unknown params type: " + params);
		}
	}

	protected SignatureEngine createSignEngine1994()
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Sign1994);
	}

	protected SignatureEngine createSignEngine2001()
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Sign2001);
	}

    protected SignatureEngine createSignEngine2012() 
            throws CryptoException {
        throw new CryptoException(GostAlgorithm.Sign2012);
    }
    
    /**
     * Uses the same type dispatch as getKeyGenerator, but the params only select the hook and are
     * not passed on to it. A null argument also ends in IllegalArgumentException.
     */
    final public SignatureEngine getSignEngine(final GostAlgParams params)
            throws CryptoException {
        if (params instanceof GostParameterSpec) {
            return createSignEngine1994();
        } else if (params instanceof GostCurveParams) {
            return createSignEngine2001();
        } else if (params instanceof GostParameterSet) {
            return createSignEngine2012();
        } else {
            throw new IllegalArgumentException("unknown params type: " + params);
        }
    }

	/**
	 * Like the other engine getters, this method fails until a subclass overrides it.
	 */
	public SecureRandomBase getRndGenerator() throws CryptoException {
		throw new CryptoException(GostAlgorithm.RndGen);
	}
}
