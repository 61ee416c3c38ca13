package com.melrinia.ui;

import java.math.BigInteger;
import java.util.Random;

/**
 * Builds RSA key pairs with public exponent 65537. Call setParams before generate, because random
 * has no default.
 */
public class RsaKeyGenerator {

    private int keySize = 1024;

    /**
     * The random bits provider
     */
    private Random random;

    /**
     * Initializes this generator.
     */
    public void setParams( int keySize, Random random ) {
        if ( random == null ) {
            throw new IllegalArgumentException( "Random generator can't be null" );
        }
        this.keySize = keySize;
        this.random = random;
    }

    /**
     * The public exponent
     */
    private static final BigInteger publicExponent = BigInteger.valueOf( 65537L );

    public KeyPairHolder generate() {
        // Certainty 80: each BigInteger candidate is composite with probability below 2^-80.
        final int PRIME_TRY_COUNTER = 80;

        // Until generates needed key
        for ( ; ; ) {

            // RSA modulus and private exponent
            BigInteger n, d;
            // primes p and q
            BigInteger p, q;

            // p - 1 and q - 1
            BigInteger l_p;
            BigInteger l_q;

            BigInteger l_fi;

            // Odd key sizes give q one bit more than p; for example, 1025 gives 512 and 513.
            int p_bitlen = keySize >> 1;
            int q_bitlen = keySize - p_bitlen;

            // check whether the GCD(e, (p - 1)(q - 1)) == 1
            // otherwise, select new p and q
            try {
                do {// generate p and q factors
                    p = new BigInteger( p_bitlen, PRIME_TRY_COUNTER, random );
                    q = new BigInteger( q_bitlen, PRIME_TRY_COUNTER, random );
                    // compute modulus
                    n = p.multiply( q );
                    // if p and q are chosen such that n is too short,
                    // then the check below will fail, so repeat
                } while ( ( p.compareTo( q ) == 0 ) || ( n.bitLength() != keySize ) );
                l_p = p.subtract( BigInteger.ONE );
                l_q = q.subtract( BigInteger.ONE );
                l_fi = l_p.multiply( l_q );
                // compute private exponent d = e^(-1) (mod fi(n))
                d = publicExponent.modInverse( l_fi );
            } catch ( ArithmeticException drop ) {
                // modInverse throws when 65537 shares a factor with (p-1)(q-1), and fresh primes
                // are then drawn.
                continue;
            }

            return new KeyPairHolder( new RsaKeySpec( n, publicExponent ), new RsaPrivateKey2( d, new RsaPrimes( p, q ) ) );
        }
    }
}
