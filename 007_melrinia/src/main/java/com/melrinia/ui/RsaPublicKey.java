/*
 * Exposes an RSA modulus n and exponent e held by RsaKeySpec as a java.security.PublicKey; the
 * third constructor rebuilds it from another spec's values.
 */
package com.melrinia.ui;

import java.math.BigInteger;
import java.security.PublicKey;

public class RsaPublicKey extends RsaKeySpec implements PublicKey {

    public RsaPublicKey(byte[] n, byte[] e) {
        super(n, e);
    }

    public RsaPublicKey(BigInteger n, BigInteger e) {
        super(n, e);
    }
    
    public RsaPublicKey(RsaKeySpec spec){
        this(spec.getModulus(), spec.getExponent());
    }

}
