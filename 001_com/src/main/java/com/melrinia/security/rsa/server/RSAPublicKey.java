/*
 * Lets an RSAPublic serve as a java.security.PublicKey, inheriting encryption and the Key methods
 * from RSAPublic.
 */
package com.melrinia.security.rsa.server;

import com.melrinia.security.rsa.RSAPublic;

import java.math.BigInteger;
import java.security.PublicKey;

public class RSAPublicKey extends RSAPublic implements PublicKey {
    public RSAPublicKey(byte[] modulus,byte[] publicExponent) {
        super(modulus, publicExponent);
    }

    public RSAPublicKey(BigInteger modulus,BigInteger publicExponent) {
        super(modulus, publicExponent);
    }

    /**
     * Copies only the modulus and exponent into the new instance.
     */
    public RSAPublicKey(RSAPublic rsa) {
        this(rsa.getModulus(),rsa.getPublicExponent());
    }
}
