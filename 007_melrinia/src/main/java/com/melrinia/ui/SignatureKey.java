package com.melrinia.ui;

import java.math.BigInteger;

import com.melrinia.security.GostKeyBase;

public abstract class SignatureKey implements GostKeyBase {
	private KeyData key;

	public SignatureKey(KeyData key) {
		this.key = key;
	}

	public SignatureKey(KeyAlgorithm keyAlgorithm, byte[] keyValue) {
		// The key is reduced modulo the algorithm order, treating both byte arrays as unsigned
		// big-endian.
		BigInteger dd = new BigInteger(1, keyValue);
		BigInteger qq = new BigInteger(1, keyAlgorithm.getOrder());
		// toByteArray may add a leading zero byte or drop leading zeros, so the length can differ
		// from the input.
		byte[] dataValue = dd.mod(qq).toByteArray();

		key = new KeyData(keyAlgorithm, dataValue);
	}

	public KeyData getKey() {
		return key;
	}

	public byte[] getKeyBytes() {
		return key.getValue();
	}

	public KeyAlgorithm getAlgorithm() {
		return key.getAlgorithm();
	}

	public byte[] getEncoded() {
		return key.getValue();
	}

	/**
	 * Compares algorithm and key bytes only; hashCode is not overridden to match.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SignatureKey)) {
			return false;
		}

		SignatureKey lKey = (SignatureKey)obj;
		KeyData keyData = lKey.getKey();
		return (keyData.getAlgorithm().equals( this.key.getAlgorithm()) &&
			ByteCodec.bytesEqual(keyData.getValue(), this.key.getValue()));
	}
}
