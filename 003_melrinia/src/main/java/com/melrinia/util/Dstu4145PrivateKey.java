package com.melrinia.util;

import java.security.PrivateKey;

/**
 * DSTU 4145-2002 private key: the raw key bytes the gepard sign engine takes, as Dstu4145PublicKey
 * holds the public ones.
 */
public class Dstu4145PrivateKey implements PrivateKey {
	public Dstu4145PrivateKey(final byte[] encoded) {
		if (encoded == null)
			throw new IllegalArgumentException("Array can't be null");
		this.encoded = encoded;
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public String getAlgorithm() {
		return "DSTU 4145-2002";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}
	private final byte[] encoded;
}
