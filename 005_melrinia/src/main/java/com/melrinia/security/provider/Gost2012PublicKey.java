package com.melrinia.security.provider;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.provider.Gost2012KeyValue;
import com.melrinia.ui.ParamSet2012;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

import java.math.BigInteger;

/**
 * Public key for the 2012 parameter sets, held as one value together with its curve.
 */
public class Gost2012PublicKey implements EncodedKeyView {
	private Gost2012KeyValue keyValue;

	public Gost2012PublicKey(final Gost2012KeyValue keyValue) {
		this.keyValue = keyValue;
	}

	/**
	 * The input is read as an unsigned big-endian number and reduced modulo the curve's Q.
	 * toByteArray may add a leading zero byte or drop leading zeros, so the stored length can
	 * differ from the input length.
	 */
	public Gost2012PublicKey(final ParamSet2012 paramSet, final byte[] bytes) {
		// reduce the value modulo q of the curve
		BigInteger value = new BigInteger(1, bytes);
		BigInteger fieldOrder = new BigInteger(1, paramSet.getCurveQ());
		keyValue = new Gost2012KeyValue(paramSet, value.mod(fieldOrder).toByteArray());
	}

	public Gost2012KeyValue getKeyValue() {
		return keyValue;
	}

	public byte[] getValue() {
		return keyValue.getValue();
	}

	public ParamSet2012 getCurve() {
		return keyValue.getCurve();
	}
    
    /**
     * Returns the stored value as it is, so the encoded length follows from the reduction done in
     * the byte-array constructor.
     */
    @Override
    public byte[] getEncoded() {
        return keyValue.getValue();
    }
    
     /**
      * Equality covers curve and value only. Values of different lengths are compared exactly as
      * stored, and hashCode is not overridden.
      */
     @Override
     public boolean equals(Object o) {
         if (this == o)
             return true;
         if (!(o instanceof Gost2012PublicKey))
             return false;
         Gost2012PublicKey that = (Gost2012PublicKey) o;
         Gost2012KeyValue thisKey = this.keyValue;
         Gost2012KeyValue thatKey = that.getKeyValue();
         if ((thatKey.getCurve().equals(thisKey.getCurve())) &&
                 ParamCodec.equals(thatKey.getValue(), thisKey.getValue()))
             return true;
         return false;
     }
     
     @Override
     public GostAlgParams getAlgParams() {
         return new GostParameterSet(this.keyValue.getCurve());
    }
}
