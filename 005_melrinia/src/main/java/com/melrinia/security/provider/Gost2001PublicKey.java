package com.melrinia.security.provider;

import com.melrinia.ui.ParamCodec;
import com.melrinia.ui.Gost2001KeyValue;
import com.melrinia.ui.ParamSet2001;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;

/**
 * Public key for the 2001 parameter sets, held as a curve plus separate X and Y coordinates.
 */
public class Gost2001PublicKey implements PublicKey {
	private Gost2001KeyValue keyValue;

	public Gost2001PublicKey(final Gost2001KeyValue keyValue) {
		this.keyValue = keyValue;
	}

	public Gost2001PublicKey(final ParamSet2001 paramSet, final byte[] bytes) {
		keyValue = new Gost2001KeyValue(paramSet, bytes);
	}

	public Gost2001PublicKey(final ParamSet2001 paramSet, final byte[] vx,
			final byte[] vy) {
		keyValue = new Gost2001KeyValue(paramSet, vx, vy);
	}

	public Gost2001KeyValue getKeyValue() {
		return keyValue;
	}

	public byte[] getRawKey() {
		return keyValue.getRawKey();
	}

	public byte[] getX() {
		return keyValue.getX();
	}

	public byte[] getY() {
		return keyValue.getY();
	}

	public ParamSet2001 getCurve() {
		return keyValue.getCurve();
	}
    
    /**
     * Encoding is X followed directly by Y with no length prefix, so a reader has to know each
     * half's length from the curve to split it again.
     */
    @Override
    public byte[] getEncoded() {
        byte[] x = getX();
        byte[] y = getY();
        byte[] xy = new byte[x.length + y.length];
        System.arraycopy(x, 0, xy, 0, x.length);
        System.arraycopy(y, 0, xy, x.length, y.length);
        return xy;
    }
    
    /**
     * Keys are equal only when curve, X and Y all match. hashCode is not overridden, so equal keys
     * may still land in different hash buckets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Gost2001PublicKey))
            return false;
        Gost2001PublicKey that = (Gost2001PublicKey) o;
        Gost2001KeyValue thisKey = this.keyValue;
        Gost2001KeyValue thatKey = that.getKeyValue();
        if ((thatKey.getCurve().equals(thisKey.getCurve())) &&
            (ParamCodec.equals(thatKey.getX(), thisKey.getX())) &&
            (ParamCodec.equals(thatKey.getY(), thisKey.getY())))
            return true;
        return false;
    }
    
    /**
     * A new parameter object is built on every call, and it selects the 2001 branch in the
     * factory's getKeyGenerator and getSignEngine.
     */
    @Override
    public GostAlgParams getAlgParams() {
        return new GostCurveParams(this.keyValue.getCurve());
    }
}
