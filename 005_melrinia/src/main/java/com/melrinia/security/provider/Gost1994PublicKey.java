/*
 * Wraps a GOST3410PublicKey for the 1994 scheme. The constructor records the byte length of the
 * modulus P. The encoding is Y passed through ParamCodec.padLeft with that length. Equality
 * compares params and these padded values, and getAlgParams wraps the params so that factory
 * dispatch takes the 1994 branch.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410PublicKey;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;

public class Gost1994PublicKey implements PublicKey {

	private GOST3410PublicKey keyValue;
	private int keyLength;

	/**
	 * Обёртка для элемента мод группы (открытого ключа)
	 * @param modElement открытый ключ
	 */
	public Gost1994PublicKey(final GOST3410PublicKey modElement) {
		keyValue = modElement;
		// The key length is fixed once, from P's byte array. If P is 128 bytes long, every
		// getPaddedValue call asks padLeft for 128 bytes. A null argument fails here with a
		// NullPointerException.
		keyLength = modElement.getParams().getP().length;
	}

	public Gost1994PublicKey(final GOST3410Params paramSpec, final byte[] bytes) {
		keyValue = new GOST3410PublicKey(paramSpec, bytes);
		keyLength = keyValue.getParams().getP().length;
	}

	public GOST3410PublicKey getKeyValue() {
		return keyValue;
	}

	public byte[] getPaddedValue() {
		return ParamCodec.padLeft(keyValue.getY(), keyLength);
	}

	public GOST3410Params getCurve() {
		return keyValue.getParams();
	}
	
    @Override
    public byte[] getEncoded() {
        return getPaddedValue();
    }
    
    /**
     * Padded values are compared, so leading zeros do not affect equality. hashCode agrees with
     * it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Gost1994PublicKey))
            return false;
        Gost1994PublicKey that = (Gost1994PublicKey) o;
        if ((that.getCurve().equals(this.getCurve())) &&
                ParamCodec.equals(that.getPaddedValue(), this.getPaddedValue()))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The curve is left out of the hash, so keys that differ only in curve share a hash code,
        // which equals still tells apart.
        return java.util.Arrays.hashCode(getPaddedValue());
    }
    
    @Override
    public GostAlgParams getAlgParams() {
        // A new GostParameterSpec is built on each call.
        return new GostParameterSpec(this.keyValue.getParams());
    }
}
