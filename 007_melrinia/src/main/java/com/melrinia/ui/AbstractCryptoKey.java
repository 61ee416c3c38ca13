/*
 * Wraps a private key object together with its curve domain parameters and exposes its encoding
 * and parameters through GostKeyBase. A key can be supplied ready-made, or built from raw bytes,
 * which are first reduced modulo the curve order. Equality compares parameters and encoded bytes,
 * not identity.
 */
package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GostKeyBase;

import java.math.BigInteger;

public abstract class AbstractCryptoKey implements GostKeyBase {

    private RsaPrivateKey key;

    public AbstractCryptoKey(RsaPrivateKey privateKey) {
        this.key = privateKey;
    }

    public AbstractCryptoKey(GOST3410ECParams curveParams, byte[] keyEncoded) {
        // Both arrays are read as unsigned big-endian magnitudes (signum 1), so a set top bit
        // never makes the value negative.
        BigInteger priv = new BigInteger(1, keyEncoded);
        BigInteger order = new BigInteger(1, curveParams.getQ());
        // Reducing modulo the order keeps the scalar in [0, order), e.g. order 7 and key 9 give 2.
        // toByteArray may add a leading zero byte or return fewer bytes than the input had.
        byte[] newPriv = priv.mod(order).toByteArray();
        key = new RsaPrivateKey(curveParams, newPriv);
    }

    public RsaPrivateKey getKey() {
        return key;
    }

    public byte[] getKeyBytes() {
        return key.getEncoded();
    }

    public GOST3410ECParams getDomain() {
        return key.getParams();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractCryptoKey)) return false;

        AbstractCryptoKey that = (AbstractCryptoKey) o;
        RsaPrivateKey thatPrivateKey = that.getKey();

        // Two keys are equal only when both their domain parameters and their encoded bytes match.
        return thatPrivateKey.getParams().equals(key.getParams())
                && ParamCodec.equals(thatPrivateKey.getEncoded(), key.getEncoded());
    }
}
