package com.melrinia.ui;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * Adds no behaviour; it only carries the GOST type name over the parent key.
 */
public class GostPrivateKey extends RsaPrivateKey2 
								implements PrivateKey 
{
	public GostPrivateKey(byte[] exponentBytes, RsaPrimes primes) 
	{
		super(exponentBytes, primes);
	}

	public GostPrivateKey(BigInteger exponent, RsaPrimes primes) 
	{
		super(exponent, primes);
	}

	public GostPrivateKey(RsaPrivateKey2 privateKey) 
	{
		// Copies the exponent and the CRT parameters from another key.
		this(privateKey.getExponent(), privateKey.getCrtParams());
	}
	
}
