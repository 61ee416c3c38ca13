package com.melrinia.security.token.melrinia.ibank2key10;

/**
 * RSA-style private key parameters, as DerEncoder.buildKeyBlob reads them: key lengths in bits,
 * public exponent, modulus, prime and the two prime exponents, as big-endian bytes.
 */
public interface KeyParams {
    int[] getKeyLengths();

    int getExponent();

    byte[] getModulus();

    byte[] getPrime();

    byte[] getPrimeExponentP();

    byte[] getPrimeExponentQ();
}
