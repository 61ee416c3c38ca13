package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECPublicKey2012;

/**
 * Представляет открытый ключ ГОСТ-ЭП общего вида.
 */
public class GostPublicKey
    implements PublicKey
{
    private GOST3410ECPublicKey2012 keyParams;


    public GostPublicKey(GOST3410ECPublicKey2012 keyParams) {
        this.keyParams = keyParams;
    }

    /**
     * Builds key parameters from a single value; getEncoded then relies on the public coordinates
     * being available.
     */
    public GostPublicKey(GOST3410ECParams2012 abcParams, byte []d) {
        keyParams = new GOST3410ECPublicKey2012(abcParams, d);
    }

    public GostPublicKey(GOST3410ECParams2012 abcParams, byte []x, byte []y) {
        keyParams = new GOST3410ECPublicKey2012(abcParams, x, y);
    }

    public GOST3410ECPublicKey2012 getKeyParams() {
        return keyParams;
    }

    public byte []getPrivateKey() {
        return keyParams.getQc();
    }

    public byte []getPublicX() {
        return keyParams.getQx();
    }

    public byte []getPublicY() {
        return keyParams.getQy();
    }

    public GOST3410ECParams2012 getCurveParams() {
        return keyParams.getParams();
    }

    @Override
    public byte []getEncoded() {
        byte []px = getPublicX();
        byte []py = getPublicY();

        // Encoding is X followed by Y with no length fields, e.g. two 32-byte coordinates give 64
        // bytes.
        byte []result = new byte[px.length+py.length];

        System.arraycopy(px, 0, result, 0, px.length);
        System.arraycopy(py, 0, result, px.length, py.length);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (! (obj instanceof GostPublicKey))
            return false;

        GostPublicKey that = (GostPublicKey)obj;
        GOST3410ECPublicKey2012 params = that.getKeyParams();

        GOST3410ECParams2012 otherP = params.getParams();
        // Equal when curve and both coordinates match; the private value is not compared.
        return  otherP.equals(this.keyParams.getParams()) &&
                ParamCodec.equals(params.getQx(), this.keyParams.getQx()) &&
                ParamCodec.equals(params.getQy(), this.keyParams.getQy());
    }

    @Override
    public GostAlgParams getAlgParams() {
        // A new parameter object on each call.
        return new GostParameterSet(keyParams.getParams());
    }
}
