package com.melrinia.security.core;

/** A GOST R 34.10-94 public key y = a^x mod p (unsigned big-endian). */
public final class GOST3410PublicKey {
    private final GOST3410Params params;
    private final byte[] y;

    public GOST3410PublicKey(GOST3410Params params, byte[] y) {
        this.params = params;
        this.y = y.clone();
    }

    public GOST3410Params getParams() {
        return params;
    }

    public byte[] getY() {
        return y.clone();
    }
}
