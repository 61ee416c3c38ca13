package com.melrinia.security;

import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410Params;

/**
 * Basic package combine.
 */
public abstract class CryptoCombine {
	protected CryptoProvider provider;

	protected CryptoCombine(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}
	
	public CryptoProvider getProvider() {
		return provider;
	}

	/**
	 * Creates cipher engine in ECB (Electronic Code Book) mode.
	 */
	public Cipher getCipherECB(GOST28147CipherParams params)
			throws CryptoException {
		// Each factory method throws by default; a subclass overrides only the mechanisms it
		// provides.
		throw new CryptoException(GostAlgorithm.CipherECB);
	}

	/**
	 * Creates cipher engine in OFB (Output FeedBack) mode.
	 */
	public Cipher getCipherOFB(GOST28147CipherParams params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.CipherOFB);
	}
	
	/**
	 * Creates cipher engine in CFB (Cipher FeedBack) mode.
	 */
	public Cipher getCipherCFB(GOST28147CipherParams params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.CipherCFB);
	}

	/**
	 * Creates MAC engine (based on GOST28147 cipher and digest engines).
	 */
	public Mac getMacEngine(GOST28147CipherParams params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Mac);
	}

	/**
	 * Creates a Digest engine according to the GOST R 34.11-94 standard.
	 *
	 * @param params parameters for the C table of substitutions, 
	 * defined in the GOST 28147.
	 */
	public Digest getDigestEngine(GOST28147CipherParams params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Digest1994);
	}
	
	/**
	 * Creates a Digest engine according to the GOST R 34.11-2012 standard.
	 *
	 * @param baseSize base digest size (32 or 64).
	 */
	public Digest getDigestEngine2012(int baseSize)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.Digest2012);
	}

	/**
	 * Creates a Key generator for the GOST R 34.10-94 standard.
	 */
	protected KeyGen getKeyGenerator(GOST3410Params params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.KeyGen1994);
	}

	/**
	 * Creates a Key generator for the GOST R 34.10-2001 standard.
	 */
	protected KeyGen getKeyGenerator(GOST3410ECParams params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.KeyGen2001);
	}

	/**
	 * Creates a Key generator for the GOST R 34.10-2012 standard.
	 */
	protected KeyGen getKeyGenerator(GOST3410ECParams2012 params)
			throws CryptoException {
		throw new CryptoException(GostAlgorithm.KeyGen2012);
	}

	/**
	 * Creates a Key generator according the GOST R 34.10 parameters specifications.
	 */
	public final KeyGen getKeyGenerator(AlgParamSpec paramsSpec)
			throws CryptoException {
		// The type checks in order decide which overload runs.
		if (paramsSpec instanceof GOST3410ParamsWrapper)
			return getKeyGenerator(((GOST3410ParamsWrapper) paramsSpec).getParams());
		if (paramsSpec instanceof GOST3410ECParamsWrapper)
			return getKeyGenerator(((GOST3410ECParamsWrapper) paramsSpec)
					.getParams());
		if (paramsSpec instanceof GOST3410ECParamsWrapper2012)
			return getKeyGenerator(((GOST3410ECParamsWrapper2012) paramsSpec)
					.getParams());
		// Any other parameter type, including null, is rejected with IllegalArgumentException.
		throw new IllegalArgumentException("unknown params type: " + paramsSpec);
	}

	/**
	 * Creates Sign engine according to the GOST R 34.10-94 standard.
	 */
	protected Sign getSignEngine() throws CryptoException {
		throw new CryptoException(GostAlgorithm.Sign1994);
	}

	/**
	 * Creates Sign engine according to the GOST R 34.10-2001 standard.
	 */
	protected Sign getECSignEngine() throws CryptoException {
		throw new CryptoException(GostAlgorithm.Sign2001);
	}

	/**
	 * Creates Sign engine according to the GOST R 34.10-2012 standard.
	 */
	protected Sign getECSignEngine2012() throws CryptoException {
		throw new CryptoException(GostAlgorithm.Sign2012);
	}

	/**
	 * Creates Sign engine according to the GOST R 34.10 parameters specification.
	 */
	public final Sign getSignEngine(AlgParamSpec paramsSpec)
			throws CryptoException {
		// Selects the sign engine by parameter family; null and unknown types throw
		// IllegalArgumentException.
		if (paramsSpec instanceof GOST3410ParamsWrapper)
			return getSignEngine();
		else if (paramsSpec instanceof GOST3410ECParamsWrapper)
			return getECSignEngine();
		else if (paramsSpec instanceof GOST3410ECParamsWrapper2012)
			return getECSignEngine2012();
		else
			throw new IllegalArgumentException("unknown params type: " + paramsSpec);
	}

	/**
	 * Creates the random number generator.
	 */
	public RndGen getRndGenerator() throws CryptoException {
		throw new CryptoException(GostAlgorithm.RndGen);
	}
}
