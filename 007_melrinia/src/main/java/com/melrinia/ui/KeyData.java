package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;

/**
 * GOST R 34.10-2012 private key: the secret value as big-endian int words on its curve.
 */
public final class KeyData {
    private final GOST3410ECParams2012 curve;
    private final int[] privateValue;

    public KeyData(GOST3410ECParams2012 curve, int[] privateValue) {
        this.curve = curve;
        this.privateValue = privateValue;
    }

    public GOST3410ECParams2012 getCurve() {
        return curve;
    }

    /** The internal array, not a copy. */
    public int[] getPrivateValue() {
        return privateValue;
    }
}
