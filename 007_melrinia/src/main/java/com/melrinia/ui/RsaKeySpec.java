/*
 * Holds an RSA modulus and exponent as non-negative integers and applies raw modular
 * exponentiation to a block of bytes.
 */
package com.melrinia.ui;

import java.math.BigInteger;

public class RsaKeySpec{

    private BigInteger modulus;
    private BigInteger exponent;

    public RsaKeySpec(byte[] modulus, byte[] exponent) {
        // Byte arrays are read as unsigned big-endian numbers, so a leading 0xFF byte is not taken
        // as a sign.
        this(new BigInteger( 1, modulus), new BigInteger( 1, exponent));
    }

    public RsaKeySpec(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public byte[] transform( byte[] data){
        // Computes data to the power exponent modulo modulus. toByteArray may add a leading zero
        // byte or drop leading zeros, so the result's length can differ from the modulus length.
        return new BigInteger( 1, data).modPow( exponent, modulus).toByteArray();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public byte[] getEncoded() {
        return null;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return null;
    }
}
