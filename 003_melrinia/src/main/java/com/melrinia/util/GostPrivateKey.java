package com.melrinia.util;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * GOST private key implementation.
 */
public class GostPrivateKey implements PrivateKey {
    private BigInteger value;

    /**
     * Constructs a new <code>GostPrivateKey</code> from an unsigned
     * big-endian representation of the value.
     *
     * @param bv  the value as a big-endian array
     */
	public GostPrivateKey(byte[] bv) {
        // Signum 1 reads the bytes as unsigned; an empty array gives zero.
        if (bv == null)
            throw new IllegalArgumentException("Array can't be null");
        
		value = new BigInteger(1, bv);
	}

	/**
	 * Exports the value as a <code>BigInteger</code> object.
	 * 
	 * @return  the private key value
	 */
	public BigInteger getValue() {
		return value;
	}

	@Override
	public byte[] getEncoded() {
		// The two's-complement form can carry a leading zero byte, so its length may differ from
		// the constructor input.
		return value.toByteArray();
	}

	@Override
	public String getAlgorithm() {
		return "GOST";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

    @Override
    public String toString() {
        // The key material is not included.
        return getAlgorithm() + " private key";
    }
}
