/*
 * Generates RSA key pairs with the fixed public exponent 65537, drawing fresh random primes until
 * the modulus has exactly the requested bit length and the exponent is invertible. Calling init is
 * optional: without it the size stays 1024, and a SecureRandom is created on first use and kept
 * for later calls.
 */
package com.melrinia.security.rsa;

import com.melrinia.security.util.MathUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RSAKeyPairGen {
    private Random random;
    private int keySize = 1024;
    private static final BigInteger publicExponent = BigInteger.valueOf(65537L);

    public void init(int keySize, Random random){
        if(random == null){
            throw new IllegalArgumentException("Random generator can't be null");
        }
        this.keySize = keySize;
        this.random = random;
    }

    public RSAKeyHolder genKeyPair(){
        if(random == null){
            random = new SecureRandom();
        }
        // An odd size puts the extra bit in q, so 1025 gives 512 and 513 bits.
        int pBits = keySize >> 1;
        int qBits = keySize - pBits;
        BigInteger publicExponent = RSAKeyPairGen.publicExponent;

        while (true){

            try {
                BigInteger p, q, n, d, key;

                p = new BigInteger(pBits, 80, random);
                q = new BigInteger(qBits, 80, random);

                if(p.compareTo(q) == 0){
                    continue;
                }

                n = p.multiply(q);
                // Two 512-bit primes multiply to 1023 or 1024 bits, so a short modulus is
                // discarded and the loop draws again.
                if(n.bitLength() != keySize){
                    continue;
                }

                key = p.subtract(MathUtils.ONE).multiply(q.subtract(MathUtils.ONE));

                // Throws ArithmeticException when 65537 shares a factor with (p-1)(q-1); the catch
                // below then restarts with new primes.
                d = publicExponent.modInverse(key);

                RSAKeyParam rsaKeyParam = new RSAKeyParam(p,q);
                RSAPublic rsaPublic = new RSAPublic(n, publicExponent);
                RSAPrivate rsaPrivate = new RSAPrivate(d, rsaKeyParam);

                return new RSAKeyHolder(rsaPublic,rsaPrivate);
            } catch (ArithmeticException e) {
                continue;
            }
        }
    }
}
