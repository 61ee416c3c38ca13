package com.melrinia.security.provider;

import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ParamCodec;
import com.melrinia.ui.GostKeyParams;
import com.melrinia.ui.ParamSet2012;

/**
 * Представляет открытый ключ ГОСТ-ЭП общего вида.
 */
public class GostPublicKey
    implements PublicKey
{
    private GostKeyParams keyParams;


    public GostPublicKey(GostKeyParams keyParams) {
        this.keyParams = keyParams;
    }

    /**
     * Builds key parameters from a single value; getEncoded then relies on the public coordinates
     * being available.
     */
    public GostPublicKey(ParamSet2012 abcParams, byte []d) {
        keyParams = new GostKeyParams(abcParams, d);
    }

    public GostPublicKey(ParamSet2012 abcParams, byte []x, byte []y) {
        keyParams = new GostKeyParams(abcParams, x, y);
    }

    public GostKeyParams getKeyParams() {
        return keyParams;
    }

    public byte []getPrivateKey() {
        return keyParams.getPrivateKey();
    }

    public byte []getPublicX() {
        return keyParams.getPublicX();
    }

    public byte []getPublicY() {
        return keyParams.getPublicY();
    }

    public ParamSet2012 getCurveParams() {
        return keyParams.getCurveParams();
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
        GostKeyParams params = that.getKeyParams();

        ParamSet2012 otherP = params.getCurveParams();
        // Equal when curve and both coordinates match; the private value is not compared.
        return  otherP.equals(this.keyParams.getCurveParams()) &&
                ParamCodec.equals(params.getPublicX(), this.keyParams.getPublicX()) &&
                ParamCodec.equals(params.getPublicY(), this.keyParams.getPublicY());
    }

    @Override
    public GostAlgParams getAlgParams() {
        // A new parameter object on each call.
        return new GostParameterSet(keyParams.getCurveParams());
    }
}
