/*
 * Holds shared BigInteger constants and a helper that fits a byte array into a fixed length.
 */
package com.melrinia.util;

import java.math.BigInteger;

final public class BigIntUtils{
    
    private BigIntUtils(){}
    
    final public static BigInteger ZERO = new BigInteger("0");
    final public static BigInteger ONE = new BigInteger("1");
    final public static BigInteger TWO = new BigInteger("2");
 
    /**
     * Keeps the low-order end: a longer array loses its leading bytes, and a shorter one is
     * left-padded with zeros, e.g. 3 bytes into length 5 land at indexes 2 to 4.
     */
    final static public byte [] toFixedLength(byte [] data, int length){
        byte [] ret = new byte [length];
        System.arraycopy(data, 
            (length - data.length < 0)? data.length - length : 0, ret,
            (length - data.length < 0)? 0 : length - data.length,
            (length - data.length < 0)? length : data.length);
        return ret;
    }
}
