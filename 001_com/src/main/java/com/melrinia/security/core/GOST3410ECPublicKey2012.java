package com.melrinia.security.core;

import java.math.BigInteger;

/**
 * A GOST R 34.10-2012 public key (256 or 512 bits): the point Q = dP, as unsigned big-endian coordinates; Qc is
 * Qx followed by Qy.
 */
public final class GOST3410ECPublicKey2012 {
    private final GOST3410ECParams2012 params;
    private final byte[] qx;
    private final byte[] qy;

    public GOST3410ECPublicKey2012(GOST3410ECParams2012 params, byte[] qx, byte[] qy) {
        int n = params.getNbyte();
        this.params = params;
        this.qx = GOST3410ECParams.toBytes(new BigInteger(1, qx), n);
        this.qy = GOST3410ECParams.toBytes(new BigInteger(1, qy), n);
    }

    public GOST3410ECPublicKey2012(GOST3410ECParams2012 params, byte[] qc) {
        this(params, java.util.Arrays.copyOfRange(qc, 0, qc.length / 2),
                java.util.Arrays.copyOfRange(qc, qc.length / 2, qc.length));
    }

    public GOST3410ECParams2012 getParams() {
        return params;
    }

    public byte[] getQx() {
        return qx.clone();
    }

    public byte[] getQy() {
        return qy.clone();
    }

    public byte[] getQc() {
        byte[] qc = new byte[qx.length + qy.length];
        System.arraycopy(qx, 0, qc, 0, qx.length);
        System.arraycopy(qy, 0, qc, qx.length, qy.length);
        return qc;
    }
}
