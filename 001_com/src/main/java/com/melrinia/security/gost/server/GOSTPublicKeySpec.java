/*
 * Holds a GOST 34.10 public value y with its p, q and a parameters as a KeySpec. This is the form
 * GOSTKeyFactory reads in generatePublic and builds in getKeySpec. y is copied on construction and
 * on each getY, while the parameter object is shared.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410Params;

import java.security.spec.KeySpec;

public class GOSTPublicKeySpec implements KeySpec {
    private GOST3410Params params;
    private byte[] y;

    public GOSTPublicKeySpec(byte[] p, byte[] q, byte[] a, byte[] y) {
        this(GOST3410Params.getParams(p, q, a), y);
    }

    public GOSTPublicKeySpec(GOST3410Params params, byte[] y) {
        this.params = params;
        this.y = y.clone();
    }

    public byte[] getP() {
        return this.params.getP();
    }

    public byte[] getQ() {
        return this.params.getQ();
    }

    public byte[] getA() {
        return this.params.getA();
    }

    public byte[] getY() {
        return this.y.clone();
    }

    public GOST3410Params getParams() {
        return this.params;
    }
}
