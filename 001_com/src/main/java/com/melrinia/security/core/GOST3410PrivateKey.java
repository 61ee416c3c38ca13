package com.melrinia.security.core;

/** A GOST R 34.10-94 private key x (unsigned big-endian). */
public final class GOST3410PrivateKey {
    private final GOST3410Params params;
    private final byte[] x;

    public GOST3410PrivateKey(GOST3410Params params, byte[] x) {
        this.params = params;
        this.x = x.clone();
    }

    public GOST3410Params getParams() {
        return params;
    }

    public byte[] getX() {
        return x.clone();
    }
}
