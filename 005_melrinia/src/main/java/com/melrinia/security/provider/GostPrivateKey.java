package com.melrinia.security.provider;

import java.math.BigInteger;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECPrivateKey;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

/** A GOST R 34.10-2001 private key as the signers and key stores take it. */
public class GostPrivateKey implements EncodedKeyView {
	private final GOST3410ECPrivateKey key;

	public GostPrivateKey(GOST3410ECPrivateKey key) {
		this.key = key;
	}

	/** The key value is reduced modulo the curve order q. */
	public GostPrivateKey(GOST3410ECParams curve, byte[] keyValue) {
		BigInteger q = new BigInteger(1, curve.getQ());
		this.key = new GOST3410ECPrivateKey(curve, new BigInteger(1, keyValue).mod(q).toByteArray());
	}

	public GOST3410ECPrivateKey getKey() {
		return key;
	}

	@Override
	public byte[] getEncoded() {
		return key.getD();
	}

	@Override
	public GostAlgParams getAlgParams() {
		return new GostCurveParams(key.getParams());
	}
}
