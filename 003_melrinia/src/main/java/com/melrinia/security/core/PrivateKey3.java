package com.melrinia.security.core;

/**
 * A GOST 34.10-2012 512-bit private key: the scalar d, 0 < d < q, with its parameters.
 */
public final class PrivateKey3 {
	private final EllipticCurveParameters params;
	private final int[] scalar;

	PrivateKey3(EllipticCurveParameters params, int[] scalar) {
		this.params = params;
		this.scalar = scalar;
	}

	public final EllipticCurveParameters getParams() {
		return params;
	}

	final int[] getScalar() {
		return scalar;
	}
}
