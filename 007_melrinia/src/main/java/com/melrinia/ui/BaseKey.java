/*
 * Wraps a curve public key and exposes its encoding as a fixed-width byte array, with the width
 * set to the byte length of the curve's prime. Both constructors fix that width once. getKeyBytes
 * and getEncoded pad the encoding to it, and equality and hashing both work on those padded bytes.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;

import com.melrinia.security.PublicKey;

import java.util.Arrays;

public abstract class BaseKey implements PublicKey {

    private GostPublicKey keyData;

    /**
     * Byte length of the curve prime, used as the target width when getKeyBytes pads the encoding.
     */
    private int keyLength;

    public BaseKey(GostPublicKey keyData) {
        this.keyData = keyData;
        this.keyLength = keyData.getCurve().getPrime().length;
    }

    public BaseKey(CurveParams parms, byte[] keyData) {
        this.keyData = new GostPublicKey(parms, keyData);
        this.keyLength = this.keyData.getCurve().getPrime().length;
    }

    public GostPublicKey getKeyData() {
        return keyData;
    }

    public byte[] getKeyBytes() {
        return ByteUtils.padTo(keyData.encode(), keyLength);
    }

    public CurveParams getParameters() {
        return keyData.getCurve();
    }

    /**
     * Returns the same padded bytes as getKeyBytes.
     */
    public byte[] getEncoded() {
        return getKeyBytes();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BaseKey)) return false;
        BaseKey that = (BaseKey) obj;
        // Compares parameters and padded bytes, so keys differing only in leading zeros are equal;
        // hashCode is derived from the padded bytes to match.
        return that.getParameters().equals(getParameters()) && MultiPrecisionMath.equals(that.getKeyBytes(), getKeyBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getKeyBytes());
    }
}
