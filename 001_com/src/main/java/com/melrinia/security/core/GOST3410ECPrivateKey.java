package com.melrinia.security.core;

import java.math.BigInteger;

/** A GOST R 34.10-2001 private key: the scalar d (unsigned big-endian) on a curve. */
public final class GOST3410ECPrivateKey {
    private final GOST3410ECParams params;
    private final byte[] d;

    public GOST3410ECPrivateKey(GOST3410ECParams params, byte[] d) {
        this.params = params;
        this.d = GOST3410ECParams.toBytes(new BigInteger(1, d), GOST3410ECParams.getNbyte());
    }

    public GOST3410ECParams getParams() {
        return params;
    }

    public byte[] getD() {
        return d.clone();
    }
}
