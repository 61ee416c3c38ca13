/*
 * Holds an RSA modulus and public exponent and encrypts by raw modular exponentiation, with no
 * padding.
 */
package com.melrinia.security.rsa;

import java.math.BigInteger;

public class RSAPublic {
    private BigInteger modulus;
    private BigInteger publicExponent;

    public RSAPublic(byte[] modulus,byte[] publicExponent) {
        this(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
    }

    public RSAPublic(BigInteger modulus,BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    /**
     * The input is read as an unsigned number and must be below the modulus to come back intact.
     * The output length varies because toByteArray keeps no fixed width.
     */
    public byte[] encrypt(byte[] data){
        BigInteger bigData = new BigInteger(1,data);
        return bigData.modPow(publicExponent, modulus).toByteArray();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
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
