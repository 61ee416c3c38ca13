/*
 * Holds a 2012 elliptic-curve public key for use as a KeySpec: the curve parameters plus the point
 * coordinates qx and qy. The six curve values are read through the parameter wrapper. qx and qy
 * are copied on the way in and again on each get, so later changes to a caller's array never reach
 * the stored point.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GOST3410ECParamsWrapper2012;

import java.security.spec.KeySpec;

public class GOST3410ECPublicKeySpec2012 implements KeySpec {
    private GOST3410ECParamsWrapper2012 paramsWrapper;
    private byte[] qx;
    private byte[] qy;

    /**
     * Argument order is p, a, b, q, px, py, then qx, qy; the six curve arrays go straight into a
     * new wrapper.
     */
    public GOST3410ECPublicKeySpec2012(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py, byte[] qx, byte[] qy) {
        this(new GOST3410ECParamsWrapper2012(p, a, b, q, px, py), qx, qy);
    }

    /**
     * The wrapper is kept by reference, not copied; a null qx or qy fails with
     * NullPointerException from clone.
     */
    public GOST3410ECPublicKeySpec2012(GOST3410ECParamsWrapper2012 paramsWrapper, byte[] qx, byte[] qy) {
        this.paramsWrapper = paramsWrapper;
        this.qx = qx.clone();
        this.qy = qy.clone();
    }

    public GOST3410ECPublicKeySpec2012(GOST3410ECParams2012 params, byte[] qx, byte[] qy) {
        this.paramsWrapper = new GOST3410ECParamsWrapper2012(params);
        this.qx = qx.clone();
        this.qy = qy.clone();
    }

    public byte[] getP() {
        return paramsWrapper.getP();
    }

    public byte[] getA() {
        return paramsWrapper.getA();
    }

    public byte[] getB() {
        return paramsWrapper.getB();
    }

    public byte[] getQ() {
        return paramsWrapper.getQ();
    }

    public byte[] getPx() {
        return paramsWrapper.getPx();
    }

    public byte[] getPy() {
        return paramsWrapper.getPy();
    }

    public byte[] getQx() {
        return this.qx.clone();
    }

    public byte[] getQy() {
        return this.qy.clone();
    }

    public GOST3410ECParams2012 getParams() {
        return this.paramsWrapper.getParams();
    }
}
