package com.melrinia.security.provider;

import java.math.BigInteger;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.core.GOST3410PrivateKey;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

/** A GOST R 34.10-94 private key as the signers and key stores take it. */
public class GostPublicKey2 implements EncodedKeyView {
	private final GOST3410PrivateKey key;

	public GostPublicKey2(GOST3410PrivateKey key) {
		this.key = key;
	}

	/** The key value is reduced modulo q. */
	public GostPublicKey2(GOST3410Params params, byte[] keyValue) {
		BigInteger q = new BigInteger(1, params.getQ());
		this.key = new GOST3410PrivateKey(params, new BigInteger(1, keyValue).mod(q).toByteArray());
	}

	public GOST3410PrivateKey getKey() {
		return key;
	}

	@Override
	public byte[] getEncoded() {
		return key.getX();
	}

	@Override
	public GostAlgParams getAlgParams() {
		return new GostParameterSpec(key.getParams());
	}
}
