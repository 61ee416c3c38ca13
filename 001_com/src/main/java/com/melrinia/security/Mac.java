package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;

/**
 * Canonical MAC engine (GOST 28147-89 imitation insert).
 * Use {@link CryptoCombine#getMacEngine(com.melrinia.security.core.GOST28147CipherParams)}
 * to generate an instance of a class that implements this interface.
 * <p>
 * Call {@link #init(byte[])}, then {@link #update(byte[], int, int)} several times,
 * and then {@link #doFinal()}.
 */
public abstract class Mac {

	protected CryptoProvider provider;

	protected Mac(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	/**
	 * Initializes the engine with the key.
	 */
	public abstract void init(byte[] key);

	public abstract void update(byte[] data, int ofs, int len);

	/**
	 * Returns the MAC of the data given since init.
	 */
	public abstract byte[] doFinal();
}
