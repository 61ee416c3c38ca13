package com.melrinia.security.core;

import java.math.BigInteger;

/** A GOST R 34.10-2012 private key (256 or 512 bits): the scalar d (unsigned big-endian) on a curve. */
public final class GOST3410ECPrivateKey2012 {
    private final GOST3410ECParams2012 params;
    private final byte[] d;

    public GOST3410ECPrivateKey2012(GOST3410ECParams2012 params, byte[] d) {
        this.params = params;
        this.d = GOST3410ECParams.toBytes(new BigInteger(1, d), params.getNbyte());
    }

    public GOST3410ECParams2012 getParams() {
        return params;
    }

    public byte[] getD() {
        return d.clone();
    }
}
