/*
 * Lets an RSAPrivate serve as a java.security.PrivateKey; the Key methods getAlgorithm, getFormat
 * and getEncoded come from RSAPrivate.
 */
package com.melrinia.security.rsa.server;

import com.melrinia.security.rsa.RSAKeyParam;
import com.melrinia.security.rsa.RSAPrivate;

import java.math.BigInteger;
import java.security.PrivateKey;

public class RSAPrivateKey extends RSAPrivate implements PrivateKey {
    public RSAPrivateKey(byte[] bytes, RSAKeyParam rsaKeyParam) {
        super(bytes, rsaKeyParam);
    }

    public RSAPrivateKey(BigInteger d, RSAKeyParam rsaKeyParam) {
        super(d,rsaKeyParam);
    }

    /**
     * Copies the exponent and shares the same RSAKeyParam object rather than a copy.
     */
    public RSAPrivateKey(RSAPrivate rsa) {
        this(rsa.getPrivateExponent(),rsa.getParams());
    }

}
