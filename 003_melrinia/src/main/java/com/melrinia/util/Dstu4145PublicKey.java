/*
 * Wraps raw DSTU 4145-2002 public key bytes as a PublicKey in format RAW. The array is stored and
 * returned as is, not copied, and printed as hex.
 */
package com.melrinia.util;

import java.security.PublicKey;

public class Dstu4145PublicKey implements PublicKey {
	/**
	 * Null is rejected at once, so getEncoded and toString never see a missing array.
	 */
	public Dstu4145PublicKey(final byte[] encoded) {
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

	@Override
	public String toString() {
		return CodecUtils.bytesToHex(encoded);
	}
}
