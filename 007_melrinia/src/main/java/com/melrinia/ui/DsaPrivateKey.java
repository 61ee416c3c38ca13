/*
 * Holds a private value as an int array checked against the curve order. The public constructor
 * rejects a zero value, a key too long compared with the order, or a value not below the order,
 * and clears the rejected array first. destroy clears and drops the array, after which toBytes and
 * getValue throw.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;

public final class DsaPrivateKey {
	private int[] privateValue;

	private final CurveParams params;
	private static final int KEY_LENGTH = 32;

	public DsaPrivateKey(CurveParams params, byte[] keyBytes) {
		this.params = params;
		int[] order = params.getOrderWords();
		int[] key = ByteCodec2.bytesToInts(keyBytes, order.length);
		if ((MultiPrecisionMath.bitLength(key) == 0)
				|| ByteCodec2.bytesBitLength(keyBytes) > 4 * ByteCodec2.intsBitLength(order)
				|| MultiPrecisionMath.compareMagnitude(key, order) >= 0) {
			ByteCodec2.clearArray(key);
			throw new IllegalArgumentException("condition 0 < x < q is not met");
		}
		this.privateValue = key;
	}

	/**
	 * No range check is made here; the caller must pass a value already known to be valid.
	 */
	DsaPrivateKey(CurveParams params, int[] privateValue) {
		this.params = params;
		this.privateValue = privateValue;
	}

	public byte[] toBytes() {
		if (privateValue == null)
			throw new IllegalStateException("key was deallocated");
		// The value is always encoded into KEY_LENGTH (32) bytes.
		return ByteCodec2.intsToBytes(privateValue, KEY_LENGTH);
	}

	public void destroy() {
		ByteCodec2.clearArray(privateValue);
		privateValue = null;
	}

	public CurveParams getParams() {
		return params;
	}

	int[] getValue() {
		if (privateValue == null)
			throw new IllegalStateException("key was deallocated");
		// This returns the internal array itself, so destroy also clears what callers hold.
		return privateValue;
	}
}
