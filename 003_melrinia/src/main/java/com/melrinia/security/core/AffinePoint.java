package com.melrinia.security.core;

/**
 * A point of a curve over GF(2^m): the long-word counterpart of {@link CurvePoint}. Made from
 * affine x and y, Z is 1; the multipliers keep projective X, Y, Z in it and may hang a table of
 * precomputed multiples on it.
 */
public final class AffinePoint {

	private final long[] coordX;
	private final long[] coordY;
	private final long[] coordZ;
	private AffinePoint[] precomputed = null;

	public AffinePoint(long[] x, long[] y, long[] z) {
		int len = x.length;
		coordX = new long[len];
		coordY = new long[len];
		coordZ = new long[len];
		LongArrayUtil.copy(x, coordX);
		LongArrayUtil.copy(y, coordY);
		LongArrayUtil.copy(z, coordZ);
	}

	public AffinePoint(long[] x, long[] y) {
		int len = x.length;
		coordX = new long[len];
		coordY = new long[len];
		coordZ = new long[len];
		LongArrayUtil.copy(x, coordX);
		LongArrayUtil.copy(y, coordY);
		coordZ[len - 1] = 1;
	}

	public AffinePoint(byte[] x, byte[] y, int len) {
		coordX = LongArrayUtil.fromBytes(x, len);
		coordY = LongArrayUtil.fromBytes(y, len);
		coordZ = new long[len];
		coordZ[len - 1] = 1;
	}

	public final long[] getX() {
		return coordX;
	}

	public final long[] getY() {
		return coordY;
	}

	public final long[] getZ() {
		return coordZ;
	}

	public final synchronized AffinePoint[] getPrecomp() {
		return precomputed;
	}

	public final synchronized AffinePoint[] getPrecomputation() {
		return precomputed;
	}

	public final synchronized AffinePoint[] getPrecomputed() {
		return precomputed;
	}

	public final synchronized void setPrecomputation(AffinePoint[] precomputed) {
		this.precomputed = precomputed;
	}

	public final synchronized void setPrecomputed(AffinePoint[] precomputed) {
		this.precomputed = precomputed;
	}

	@Override
	public final int hashCode() {
		return java.util.Arrays.hashCode(coordX);
	}

	@Override
	public final boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AffinePoint))
			return false;
		AffinePoint other = (AffinePoint) o;
		return LongArrayUtil.equals(coordX, other.coordX) && LongArrayUtil.equals(coordY, other.coordY);
	}
}
