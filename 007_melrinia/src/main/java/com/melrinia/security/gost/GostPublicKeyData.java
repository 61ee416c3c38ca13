package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.CurveParams;

/**
 * Crypto-COM GOST R 34.10 public key: the key bytes as the native side returns them (X then Y for
 * the EC forms), with their parameter set and native parameter id.
 */
final class GostPublicKeyData implements PublicKey {
    private AlgParamSpec algParams;
    private int paramId;
    private byte[] key;
    private int xLength;

    public GostPublicKeyData(CurveParams params, byte[] key) {
        this.algParams = new Gost2001ParamSet(params);
        this.paramId = GostParamIds.getParamId(params);
        this.key = key;
        this.xLength = key.length;
    }

    public GostPublicKeyData(GOST3410ECParams params, byte[] x, byte[] y) {
        this.algParams = new Gost3410PrivateKey(params);
        this.paramId = GostParamIds.getParamId(params);
        setPoint(x, y);
    }

    public GostPublicKeyData(GOST3410ECParams2012 params, byte[] x, byte[] y) {
        this.algParams = new GOST3410ECParamsWrapper2012(params);
        this.paramId = 0x7DC0000 | GostParamIds.getParamId(params);
        setPoint(x, y);
    }

    private void setPoint(byte[] x, byte[] y) {
        this.key = new byte[x.length + y.length];
        System.arraycopy(x, 0, this.key, 0, x.length);
        System.arraycopy(y, 0, this.key, x.length, y.length);
        this.xLength = x.length;
    }

    public byte[] getX() {
        byte[] x = new byte[this.xLength];
        System.arraycopy(this.key, 0, x, 0, x.length);
        return x;
    }

    public byte[] getY() {
        byte[] y = new byte[this.key.length - this.xLength];
        System.arraycopy(this.key, this.xLength, y, 0, y.length);
        return y;
    }

    public int getParamId() {
        return this.paramId;
    }

    @Override
    public byte[] getEncoded() {
        return this.key;
    }

    @Override
    public AlgParamSpec getAlgParams() {
        return this.algParams;
    }
}
