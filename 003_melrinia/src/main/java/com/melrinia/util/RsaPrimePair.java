/*
 * Holds the two primes of an RSA key with their product and the inverse of p modulo q, and checks
 * them at construction. Byte-array input is read as unsigned big-endian.
 */
package com.melrinia.util;

import java.math.BigInteger;

public class RsaPrimePair {
    
    static final int PRIME_CERTAINTY = 80;

    protected BigInteger primeP;
    protected BigInteger primeQ;
    protected BigInteger qInverse;
    protected BigInteger modulus;


    public RsaPrimePair( byte[] primeP, byte[] primeQ) {
        this(new BigInteger(1, primeP), new BigInteger(1, primeQ));
    }
    
    public RsaPrimePair(BigInteger primeP, BigInteger primeQ) {
        setPrimes(primeP, primeQ);
    }

    public BigInteger getPrimeP() {
        return primeP;
    }

    public BigInteger getPrimeQ() {
        return primeQ;
    }

    public BigInteger getQInverse() {
        return qInverse;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    private void setPrimes(BigInteger p, BigInteger q) {
        // calculate fields    
        try {
            // modInverse throws ArithmeticException when p and q share a factor or q is not
            // positive; that exception is turned into an IllegalArgumentException.
            qInverse = p.modInverse(q);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Q has no multiplicative inverse mod P");
        }    

        // Prime checker    
        if (!(p.isProbablePrime(PRIME_CERTAINTY))) {
            throw new IllegalArgumentException ("P is composite");
        }
        
        if (!(q.isProbablePrime(PRIME_CERTAINTY))) {
            throw new IllegalArgumentException ("Q is composite");
        }

        // calc modulus    
        modulus = p.multiply(q);

        // assign primes
        primeP = p;
        // primeP, primeQ and modulus are set only after both primality checks pass.
        primeQ = q;     
    }
}
