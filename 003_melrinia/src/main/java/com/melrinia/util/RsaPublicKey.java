/*
 * Holds an RSA modulus and exponent and raises a message, read as an unsigned number, to the
 * exponent modulo the modulus; the last three getters return fixed values.
 */
package com.melrinia.util;

import java.math.BigInteger;

public class RsaPublicKey
{
	private BigInteger modulus;
	private BigInteger exponent;
	
	public RsaPublicKey(byte[] modulusBytes, byte[] exponentBytes)
	{
		// Signum 1 reads both arrays as unsigned big-endian, so a leading 0x80 byte stays
		// positive.
		this(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));
	}
	
	public RsaPublicKey(BigInteger m, BigInteger e)
	{
		this.modulus = m;
		this.exponent = e;
	}
	
	public byte[] encrypt(byte[] m)
	{
		BigInteger a = new BigInteger(1, m).modPow(exponent, modulus);
		// toByteArray gives the minimal two's-complement form, so the result may carry an extra
		// leading zero byte or be shorter than the modulus.
		return a.toByteArray();		
	}
	
	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getExponent()
	{
		return exponent;
	}

	public byte[] getEncoded()
	{
		return null;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return null;
	}

}
