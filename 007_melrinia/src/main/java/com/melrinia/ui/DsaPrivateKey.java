package com.melrinia.ui;

public final class DsaPrivateKey {
	private int[] privateValue;

	private final CurveParams params;
	private static final int KEY_LENGTH = 32;

	public DsaPrivateKey(CurveParams params, byte[] keyBytes) {
		this.params = params;
		int[] order = params.getOrderWords();
		int[] key = WordArrays.bytesToWords(keyBytes, order.length);
		if ((WordArithmetic.signum(key) == 0)
				|| WordArrays.byteLength(keyBytes) > 4 * WordArrays.byteCapacity(order)
				|| WordArithmetic.compare(key, order) >= 0) {
			WordArrays.wipe(key);
			throw new IllegalArgumentException("condition 0 < x < q is not met");
		}
		this.privateValue = key;
	}

	DsaPrivateKey(CurveParams params, int[] privateValue) {
		this.params = params;
		this.privateValue = privateValue;
	}

	public byte[] toBytes() {
		if (privateValue == null)
			throw new IllegalStateException("key was deallocated");
		return WordArrays.wordsToBytes(privateValue, KEY_LENGTH);
	}

	public void destroy() {
		WordArrays.wipe(privateValue);
		privateValue = null;
	}

	public CurveParams getParams() {
		return params;
	}

	int[] getValue() {
		if (privateValue == null)
			throw new IllegalStateException("key was deallocated");
		return privateValue;
	}
}
