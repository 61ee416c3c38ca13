package com.melrinia.security.core;

/**
 * GOST 34.10-2001 domain parameters: the curve y^2 = x^3 + ax + b over GF(p) (p, a, b, q as in
 * IntArrayQuadruple, eight words each) and the base point P of order q.
 */
public final class Curve extends IntArrayQuadruple {
	private final CurvePoint basePoint;

	public Curve(final byte[] p, final byte[] a, final byte[] b, final byte[] q, final byte[] px,
			final byte[] py) {
		super(p, a, b, q, 8);
		this.basePoint = new CurvePoint(px, py, 8);
	}

	/**
	 * The byte length of coordinates, keys and each half of a signature.
	 */
	public static int getByteLength() {
		return 32;
	}

	final CurvePoint getBasePoint() {
		return basePoint;
	}

	@Override
	public final boolean equals(final Object otherObject) {
		if (otherObject == this) {
			return true;
		}
		if (!(otherObject instanceof Curve) || !super.equals(otherObject)) {
			return false;
		}
		return ((Curve) otherObject).basePoint.equals(basePoint);
	}

	@Override
	public final int hashCode() {
		return super.hashCode() * 31 + basePoint.hashCode();
	}
}
