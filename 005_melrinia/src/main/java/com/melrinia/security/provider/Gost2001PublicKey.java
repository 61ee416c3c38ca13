/*
 * Wraps a GOST3410ECPublicKey for the 2001 scheme. It can be built from an existing key, from one
 * byte array, or from separate X and Y coordinates. The encoding concatenates X and Y, and
 * equality requires the same params and both coordinates to match. getAlgParams returns
 * GostCurveParams, which routes this key to the 2001 hooks in AbstractCryptoFactory.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECPublicKey;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;

public class Gost2001PublicKey implements PublicKey {
	private GOST3410ECPublicKey keyValue;

	public Gost2001PublicKey(final GOST3410ECPublicKey keyValue) {
		this.keyValue = keyValue;
	}

	public Gost2001PublicKey(final GOST3410ECParams paramSet, final byte[] bytes) {
		keyValue = new GOST3410ECPublicKey(paramSet, bytes);
	}

	public Gost2001PublicKey(final GOST3410ECParams paramSet, final byte[] vx,
			final byte[] vy) {
		keyValue = new GOST3410ECPublicKey(paramSet, vx, vy);
	}

	public GOST3410ECPublicKey getKeyValue() {
		return keyValue;
	}

	public byte[] getRawKey() {
		return keyValue.getQc();
	}

	public byte[] getX() {
		return keyValue.getQx();
	}

	public byte[] getY() {
		return keyValue.getQy();
	}

	public GOST3410ECParams getCurve() {
		return keyValue.getParams();
	}
    
    @Override
    public byte[] getEncoded() {
        // The output has no separator and no length prefix, so a reader must know where X ends.
        // With a 32-byte X and a 32-byte Y, the 64-byte result holds X at offsets 0 to 31 and Y at
        // offsets 32 to 63.
        byte[] x = getX();
        byte[] y = getY();
        byte[] xy = new byte[x.length + y.length];
        System.arraycopy(x, 0, xy, 0, x.length);
        System.arraycopy(y, 0, xy, x.length, y.length);
        return xy;
    }
    
    /**
     * Keys are equal only when curve, X and Y all match; hashCode is derived from X and Y to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Gost2001PublicKey))
            return false;
        Gost2001PublicKey that = (Gost2001PublicKey) o;
        GOST3410ECPublicKey thisKey = this.keyValue;
        GOST3410ECPublicKey thatKey = that.getKeyValue();
        // Params are compared first, then Qx and Qy, each through ParamCodec.equals; all three
        // must agree.
        if ((thatKey.getParams().equals(thisKey.getParams())) &&
            (ParamCodec.equals(thatKey.getQx(), thisKey.getQx())) &&
            (ParamCodec.equals(thatKey.getQy(), thisKey.getQy())))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the hashes of the two coordinates as 31 times the X hash plus the Y hash, so
        // swapping X and Y usually changes the result. The curve is not included.
        return 31 * java.util.Arrays.hashCode(getX()) + java.util.Arrays.hashCode(getY());
    }
    
    @Override
    public GostAlgParams getAlgParams() {
        return new GostCurveParams(this.keyValue.getParams());
    }
}
