/*
 * RSA private key holding an exponent and the prime factors, used for Chinese-remainder
 * decryption. Modulus, encoding and format are not populated here.
 */
package com.melrinia.ui;

import java.math.BigInteger;

public class RsaPrivateKey2 {
    private BigInteger modulus;
    private BigInteger exponent;
    private RsaPrimes crtParams;

    /**
     * Reads the bytes as an unsigned big-endian exponent.
     */
    public RsaPrivateKey2(byte[] vector, RsaPrimes crtParams) {
        this(new BigInteger(1, vector), crtParams);
    }

    public RsaPrivateKey2(BigInteger exponent, RsaPrimes crtParams) {
        this.exponent = exponent;
        this.crtParams = crtParams;
    }

    // CRT-based private key operation
    public byte[] decrypt(byte[] vector) {
        BigInteger d = new BigInteger(1, vector);
        BigInteger p = crtParams.getP();
        BigInteger q = crtParams.getQ();
        BigInteger qInv = crtParams.getQInverse();
        // Reduces the exponent modulo p−1 and q−1 so that each half exponentiation uses a smaller
        // power.
        BigInteger dp = exponent.mod(p.subtract(ByteUtils.ONE));
        BigInteger dq = exponent.mod(q.subtract(ByteUtils.ONE));
        BigInteger m1 = d.mod(p).modPow(dp, p);
        BigInteger m2 = d.mod(q).modPow(dq, q).subtract(m1);

        // Brings a negative difference back up by one q before recombining.
        if(m2.signum() < 0) m2 = m2.add(q);
        // Computes m1 + ((m2−m1)·qInv mod q)·p. This is correct modulo p·q when qInv is p's
        // inverse modulo q. toByteArray may prepend a zero sign byte.
        BigInteger result = m2.multiply(qInv).mod(q).multiply(p).add(m1);

        return result.toByteArray();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public RsaPrimes getCrtParams() {
        return crtParams;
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
