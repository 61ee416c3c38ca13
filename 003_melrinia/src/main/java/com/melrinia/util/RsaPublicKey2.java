package com.melrinia.util;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * Adds the PublicKey interface to RsaPublicKey; every constructor passes straight to the parent.
 */
public class RsaPublicKey2 extends RsaPublicKey implements PublicKey {
    public RsaPublicKey2(byte abyte0[], byte abyte1[]) {
        super(abyte0, abyte1);
    }

    public RsaPublicKey2(BigInteger biginteger, BigInteger biginteger1) {
        super(biginteger, biginteger1);
    }

    public RsaPublicKey2(RsaPublicKey rsapublickey) {
        // Copies by modulus and exponent, so the argument must not be null.
        this(rsapublickey.getModulus(), rsapublickey.getExponent());
    }
}
