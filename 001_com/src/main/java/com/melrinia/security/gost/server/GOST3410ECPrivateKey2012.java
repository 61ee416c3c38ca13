package com.melrinia.security.gost.server;

import com.melrinia.security.util.Utils;

import java.security.PrivateKey;

/**
 * GOST private keys for Elliptic Curve encryption.
 */
public class GOST3410ECPrivateKey2012 implements PrivateKey
{

	/**
	 * The wrapped key is shared, not copied; getKey exposes the same instance.
	 */
	private com.melrinia.security.EncodedKeyView key;

	public GOST3410ECPrivateKey2012(com.melrinia.security.EncodedKeyView key) {
		this.key = key;
	}

	@Override
	public String getAlgorithm()
	{
		return "GOST R 34.10-2012";
	}

	/**
	 * Returns the raw key encoding.
	 */
	@Override
	public byte[] getEncoded()
	{
		return key.getEncoded();
	}


	/**
	 * Returns the encoding format.
	 */
	@Override
	public String getFormat()
	{
		// Reports "RAW" because getEncoded returns the inner key bytes unwrapped.
		return "RAW";
	}

	public com.melrinia.security.EncodedKeyView getKey() {
		return key;
	}

	/**
	 * Returns a description of the key without its material.
	 *
	 * @return a description of the key without its material.
	 */
	@Override
	public String toString()
	{
		// Describes the key by algorithm and format only.
		return getAlgorithm() + " private key (" + getFormat() + ")";
	}
}
