/*
 * Subclass of RsaPublicKey that also declares java.security.PublicKey; its constructors forward
 * byte-array or BigInteger modulus and exponent to the parent, or copy them from another
 * RsaPublicKey.
 */
package com.melrinia.util;

import java.math.BigInteger;
import java.security.PublicKey;

public class RsaPublicKey2 extends RsaPublicKey implements PublicKey {
    public RsaPublicKey2(byte modulusBytes[], byte exponentBytes[]) {
        super(modulusBytes, exponentBytes);
    }

    public RsaPublicKey2(BigInteger modulus, BigInteger exponent) {
        super(modulus, exponent);
    }

    public RsaPublicKey2(RsaPublicKey rsapublickey) {
        this(rsapublickey.getModulus(), rsapublickey.getExponent());
    }
}
