package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;

/**
 * Canonical signature engine (GOST R 34.10).
 * Use {@link CryptoCombine#getSignEngine(AlgParamSpec)} to generate an instance of a class
 * that implements this interface. The engine signs and verifies hash values.
 */
public abstract class Sign {

	protected CryptoProvider provider;

	protected Sign(CryptoProvider provider) {
		if (provider == null)
			throw new IllegalArgumentException("null");
		this.provider = provider;
	}

	public CryptoProvider getProvider() {
		return provider;
	}

	public abstract void initSign(EncodedKeyView key);

	public abstract byte[] sign(byte[] hash);

	public abstract void initVerify(PublicKey key);

	public abstract boolean verify(byte[] hash, byte[] sign);
}
