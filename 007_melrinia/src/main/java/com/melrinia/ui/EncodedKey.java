package com.melrinia.ui;

import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams2012;

/**
 * Base of a GOST R 34.10-2012 public key: the key data on its curve, encoded as X then Y.
 */
public abstract class EncodedKey implements PublicKey {
    private EcPublicKey2 data;

    public EncodedKey(EcPublicKey2 data) {
        this.data = data;
    }

    public EncodedKey(GOST3410ECParams2012 algorithm, byte[] encodedKey) {
        this.data = new EcPublicKey2(algorithm, encodedKey);
    }

    public EncodedKey(GOST3410ECParams2012 algorithm, byte[] x, byte[] y) {
        this.data = new EcPublicKey2(algorithm, x, y);
    }

    public EcPublicKey2 getKeyData() {
        return data;
    }

    public GOST3410ECParams2012 getAlgorithm() {
        return data.getCurve();
    }

    public byte[] getEncoded() {
        byte[] x0 = data.getEncodedX();
        byte[] y0 = data.getEncodedY();
        byte[] result = new byte[x0.length + y0.length];
        System.arraycopy(x0, 0, result, 0, x0.length);
        System.arraycopy(y0, 0, result, x0.length, y0.length);
        return result;
    }
}
