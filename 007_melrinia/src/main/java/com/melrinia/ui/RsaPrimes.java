package com.melrinia.ui;

import java.math.BigInteger;

/**
 * Holds two probable primes, their product n and the inverse of p modulo q.
 */
public class RsaPrimes {

    protected BigInteger p;
    protected BigInteger q;
    protected BigInteger qInverse;
    protected BigInteger n;

    static final int PRIME_CERTAINTY = 80;


    /**
     * Creates the prime pair from unsigned big-endian bytes.
     */
    public RsaPrimes(byte[] p, byte[] q) {
        // Bytes are read as unsigned, so a leading byte above 0x7F still gives a positive number.
        this(new BigInteger(1, p), new BigInteger(1, q));

    }

    /**
     * Creates the prime pair.
     */
    public RsaPrimes(BigInteger p, BigInteger q) {

        init(p, q);

    }


    /**
     * Get prime "P"
     *
     * @return BigInteger
     */
    public BigInteger getP() {
        return p;
    }

    /**
     * Get prime "Q"
     *
     * @return BigInteger
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     * Get the modular inverse computed in init
     *
     * @return BigInteger
     */
    public BigInteger getQInverse() {
        return qInverse;
    }


    /**
     * Computes the modular inverse, checks both numbers for primality
     * and computes the modulus.
     */
    private void init(BigInteger p, BigInteger q) {
        try {
            // Runs first, so a pair without an inverse is refused before the slower primality
            // tests; despite the message, this is p inverted modulo q.
            this.qInverse = p.modInverse(q);
        } catch (ArithmeticException ae) {
            throw new IllegalArgumentException("Q has no multiplicative inverse mod P");
        }

        // Certainty 80 means a composite passes with probability at most 2^-80.
        if (!p.isProbablePrime(PRIME_CERTAINTY))
            throw new IllegalArgumentException("P is composite");

        if (!q.isProbablePrime(PRIME_CERTAINTY))
            throw new IllegalArgumentException("Q is composite");

        // Fields are set only after all checks pass, so a failed constructor leaves no partial
        // object.
        n = p.multiply(q);
        this.p = p;
        this.q = q;
    }

    public BigInteger getN() {
        return n;
    }
}
