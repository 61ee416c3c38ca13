/*
 * Private signature key on a GOST 2012 elliptic-curve parameter set, stored as KeyData holding the
 * curve and the private value. Raw key bytes are reduced modulo the curve's Q before storing, and
 * getKeyBytes encodes the value again at the curve's byte length.
 */
package com.melrinia.ui;

import java.math.BigInteger;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.Utils;

public abstract class SignatureKey implements GostKeyBase {
	private KeyData key;

	public SignatureKey(KeyData key) {
		this.key = key;
	}

	public SignatureKey(GOST3410ECParams2012 keyAlgorithm, byte[] keyValue) {
		BigInteger dd = new BigInteger(1, keyValue);
		BigInteger qq = new BigInteger(1, keyAlgorithm.getQ());
		// The bytes are read as an unsigned big-endian number, so a set top bit never makes the
		// value negative.
		byte[] dataValue = dd.mod(qq).toByteArray();

		key = new KeyData(keyAlgorithm, Utils.fromByteArray(dataValue, keyAlgorithm.getWordCount()));
	}

	public KeyData getKey() {
		return key;
	}

	public byte[] getKeyBytes() {
		return Utils.toByteArray(key.getPrivateValue(), key.getCurve().getNbyte());
	}

	public GOST3410ECParams2012 getAlgorithm() {
		return key.getCurve();
	}

	public byte[] getEncoded() {
		return getKeyBytes();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SignatureKey)) {
			return false;
		}

		SignatureKey lKey = (SignatureKey)obj;
		KeyData keyData = lKey.getKey();
		// Two keys are equal when their curves match and their encoded private values hold the
		// same bytes.
		return (keyData.getCurve().equals( this.key.getCurve()) &&
			ParamCodec.equals(lKey.getKeyBytes(), getKeyBytes()));
	}
}
