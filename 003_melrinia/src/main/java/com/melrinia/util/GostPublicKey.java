/*
 * Wraps a public key value, read as a non-negative big-endian BigInteger, behind the JCA PublicKey
 * interface.
 */
package com.melrinia.util;

import java.math.BigInteger;
import java.security.PublicKey;

public class GostPublicKey implements PublicKey{

    private BigInteger value;

    public GostPublicKey(byte [] encoded){
        if(encoded == null)
            throw new IllegalArgumentException("Array can't be null");
        this.value = new BigInteger(1, encoded);
    }

    public BigInteger getValue(){
        return value;
    }

    /**
     * Returns BigInteger's two's-complement bytes, which can differ from the input: leading zeros
     * are dropped and a 0x00 is added when the top bit is set.
     */
    public byte [] getEncoded(){
        return value.toByteArray();
    }

    public String getAlgorithm(){
        return "GOST";
    }

    public String getFormat(){
        return "RAW";
    }

    public String toString(){
        return this.value.toString(16);
    }
}
