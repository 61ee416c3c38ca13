/*
 * Holds a GOST 34.10 private value x with its p, q and a parameters as a KeySpec. x is copied on
 * construction and again on every getX. The parameter object is kept and returned by reference.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410Params;

import java.security.spec.KeySpec;

public class GOSTPrivateKeySpec implements KeySpec {
    private GOST3410Params params;
    private byte[] x;

    /**
     * Argument order is p, q, a, then x.
     */
    public GOSTPrivateKeySpec(byte[] p, byte[] q, byte[] a, byte[] x) {
        this(GOST3410Params.getParams(p, q, a), x);
    }

    public GOSTPrivateKeySpec(GOST3410Params params, byte[] x) {
        this.params = params;
        this.x = x.clone();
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

    public byte[] getX() {
        return this.x.clone();
    }

    public GOST3410Params getParams() {
        return this.params;
    }
}
