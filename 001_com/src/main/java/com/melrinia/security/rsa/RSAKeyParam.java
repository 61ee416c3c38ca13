/*
 * Holds two RSA primes with their product and the inverse of p modulo q, which RSAPrivate.decrypt
 * uses to join its two residues. The constructor checks coprimality before primality, so two equal
 * primes are rejected as having no inverse.
 */
package com.melrinia.security.rsa;

import java.math.BigInteger;

public class RSAKeyParam {
    protected BigInteger primeP;
    protected BigInteger primeQ;
    protected BigInteger crtCoefficient;
    protected BigInteger modulus;

    public RSAKeyParam(byte[] bytesP, byte[] bytesQ) {
        // Byte arrays are read as unsigned big-endian magnitudes, so a leading byte above 0x7F
        // never makes a value negative.
        this(new BigInteger(1, bytesP), new BigInteger(1, bytesQ));
    }

    public RSAKeyParam(BigInteger p, BigInteger q) {
        try {
            this.crtCoefficient = p.modInverse(q);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Q has no multiplicative inverse mod P");
        }
        if (!p.isProbablePrime(80)) {
            throw new IllegalArgumentException("P is composite");
        } else if (!q.isProbablePrime(80)) {
            throw new IllegalArgumentException("Q is composite");
        } else {
            this.modulus = p.multiply(q);
            this.primeP = p;
            this.primeQ = q;
        }
    }

    public BigInteger getP() {
        return this.primeP;
    }

    public BigInteger getQ() {
        return this.primeQ;
    }

    public BigInteger getInversePModQ() {
        return this.crtCoefficient;
    }

    public BigInteger getModulus() {
        return this.modulus;
    }
}
