/*
 * Wraps a GOST3410ECPrivateKey2012 value under the EncodedKeyView interface. getValue and
 * getEncoded both return its D bytes. The byte-array constructor first reduces the input modulo
 * the parameter set's Q. getAlgParams returns GostParameterSet, which selects the 2012 hooks in
 * the factory.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECPrivateKey2012;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

import java.math.BigInteger;

public class Gost2012PublicKey implements EncodedKeyView {
	private GOST3410ECPrivateKey2012 keyValue;

	public Gost2012PublicKey(final GOST3410ECPrivateKey2012 keyValue) {
		this.keyValue = keyValue;
	}

	public Gost2012PublicKey(final GOST3410ECParams2012 paramSet, final byte[] bytes) {
		// reduce the value modulo q of the curve
		BigInteger value = new BigInteger(1, bytes);
		// Q is also read as unsigned. A zero Q makes BigInteger.mod throw an ArithmeticException.
		BigInteger fieldOrder = new BigInteger(1, paramSet.getQ());
		// toByteArray yields the minimal two's-complement form. With Q = 7 and input {0x0A}, 10
		// mod 7 = 3 gives {0x03}. A result of 200 gives {0x00, 0xC8}, and a zero result gives
		// {0x00}, so the stored length can differ from Q's length.
		keyValue = new GOST3410ECPrivateKey2012(paramSet, value.mod(fieldOrder).toByteArray());
	}

	public GOST3410ECPrivateKey2012 getKeyValue() {
		return keyValue;
	}

	public byte[] getValue() {
		return keyValue.getD();
	}

	public GOST3410ECParams2012 getCurve() {
		return keyValue.getParams();
	}
    
    @Override
    public byte[] getEncoded() {
        return keyValue.getD();
    }
    
     @Override
     public boolean equals(Object o) {
         if (this == o)
             return true;
         if (!(o instanceof Gost2012PublicKey))
             return false;
         Gost2012PublicKey that = (Gost2012PublicKey) o;
         GOST3410ECPrivateKey2012 thisKey = this.keyValue;
         GOST3410ECPrivateKey2012 thatKey = that.getKeyValue();
         // Two instances are equal only when their params match and their D bytes match under
         // ParamCodec.equals.
         if ((thatKey.getParams().equals(thisKey.getParams())) &&
                 ParamCodec.equals(thatKey.getD(), thisKey.getD()))
             return true;
         return false;
     }
     
     @Override
     public GostAlgParams getAlgParams() {
         return new GostParameterSet(this.keyValue.getParams());
    }
}
