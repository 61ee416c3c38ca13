package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;

/**
 * Canonical random generator.
 * Use {@link CryptoCombine#getRndGenerator()} to generate an instance of a class
 * that implements this interface.
 */
public abstract class RndGen {

	protected CryptoProvider provider;

	protected RndGen(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	/**
	 * Initializes the generator with a source of user input.
	 */
	public abstract void init(RandomCallback callback);

	/**
	 * Mixes more seed material into the generator.
	 */
	public abstract void setSeed(byte[] seed);

	/**
	 * Fills the array with random bytes.
	 */
	public abstract void nextBytes(byte[] bytes);
}
