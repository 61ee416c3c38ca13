package com.melrinia.security.core;

/**
 * A GOST 34.10-2012 512-bit public key: the point Q = dP with its parameters.
 */
public final class PublicKey2 {
	private final EllipticCurveParameters params;
	private final CurvePoint point;

	PublicKey2(EllipticCurveParameters params, CurvePoint point) {
		this.params = params;
		this.point = point;
	}

	public final EllipticCurveParameters getParams() {
		return params;
	}

	final CurvePoint getPoint() {
		return point;
	}
}
