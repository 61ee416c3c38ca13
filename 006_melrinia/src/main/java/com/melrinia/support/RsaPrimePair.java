/*
 * Holds two primes together with their product and the inverse of the first modulo the second.
 * Both constructors end in initPrimes, which computes the inverse, then tests each number for
 * primality. It stores the modulus and the primes only after every check passes. A failed check
 * throws IllegalArgumentException.
 */
package com.melrinia.support;

import java.math.BigInteger;

public class RsaPrimePair
{
    static final int PRIME_CERTAINTY = 80;
    
    protected BigInteger prime1;
    protected BigInteger prime2;
    protected BigInteger crtCoefficient;
    protected BigInteger modulus;

    
    /**
     * Bytes are read as an unsigned big-endian magnitude, so a leading 0x80 byte still gives a
     * positive number.
     */
    public RsaPrimePair(byte[] prime1, byte[] prime2)
    {
        this(new BigInteger(1, prime1), new BigInteger(1, prime2));
    }
    
    public RsaPrimePair(BigInteger prime1, BigInteger prime2)
    {
        initPrimes(prime1, prime2);
    }
    
    
    public BigInteger getPrime1()
    {
        return prime1;
    }
    
    public BigInteger getPrime2()
    {
        return prime2;
    }
    
    public BigInteger getCrtCoefficient()
    {
        return crtCoefficient;
    }

    public BigInteger getModulus()
    {
        return modulus;
    }


    
    private void initPrimes(BigInteger primeP, BigInteger primeQ)
    {
        try
        {
            // modInverse throws ArithmeticException when the numbers share a factor or the second
            // is not positive, and that is reported as IllegalArgumentException.
            crtCoefficient = primeP.modInverse(primeQ);
        }
        catch(ArithmeticException e)
        {
            throw new IllegalArgumentException("Q has no multiplicative inverse mod P");
        }

        // At certainty 80, a composite passes with probability at most 2^-80.
        if(!primeP.isProbablePrime(PRIME_CERTAINTY))
        {
            throw new IllegalArgumentException("P is composite");
        }

        if(!primeQ.isProbablePrime(PRIME_CERTAINTY))
        {
            throw new IllegalArgumentException("Q is composite");
        }

        modulus = primeP.multiply(primeQ);
        
        prime1 = primeP;
        prime2 = primeQ;
    }

}
