/*
 * Holds a public value y as int words below the curve's prime, with an optional precomputed table.
 * The public constructor checks the bytes before storing them. The package-private one stores
 * words unchecked. isValid raises y to the curve order in a Montgomery field and accepts only a
 * result equal to 1. The table can be computed, restored from bytes or packed to bytes, and its
 * accessors are synchronized because it is the only mutable field.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;

public final class GostPublicKey {
	public GostPublicKey(CurveParams curve, byte[] data) {
		int[] y = ByteCodec2.bytesToInts(data, curve.getPrimeWords().length);
		// A bit length of at most 1 rejects 0 and 1. The other checks reject data longer than the
		// encoded size bound and values not below the prime.
		if (MultiPrecisionMath.bitLength(y) <= 1
				|| ByteCodec2.bytesBitLength(data) > 4 * ByteCodec2.intsBitLength(curve.getPrimeWords())
				|| MultiPrecisionMath.compareMagnitude(y, curve.getPrimeWords()) >= 0) {
			throw new IllegalArgumentException("condition 1 < y < p is not met");
		}
		this.curve = curve;
		this.y = y;
	}

	/**
	 * Unlike the public constructor, this one does no range checking.
	 */
	GostPublicKey(CurveParams curve, int[] y) {
		this.curve = curve;
		this.y = y;
	}

	public boolean isValid() {
		MontgomeryField field = new MontgomeryField(curve.getPrimeWords());
		int[] d = new int[32];
		field.modExp(y, curve.getOrderWords(), d);
		// A bit length of exactly 1 means the result is the value 1.
		if (MultiPrecisionMath.bitLength(d) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public byte[] encode() {
		return ByteCodec2.intsToBytes(y, 4 * ByteCodec2.intsBitLength(curve.getPrimeWords()));
	}

	public CurveParams getCurve() {
		return curve;
	}

	public synchronized void precompute(int precomputationPeriod) {
		int iterationsNumber = ByteCodec2.incrementIfInRange(precomputationPeriod);
		// A zero count from incrementIfInRange clears the table and does not build one.
		if (iterationsNumber == 0) {
			table = null;
		} else {
			MontgomeryField field = new MontgomeryField(curve.getPrimeWords(), 2);
			int[] yMont = new int[32];
			field.toMont(y, yMont);
			table = field.precomputeTable(yMont, iterationsNumber);
		}
	}

	public synchronized void setPrecomputation(byte[] tableEnc) {
		// A null encoding clears any existing table.
		if (tableEnc != null) {
			MontgomeryField field = new MontgomeryField(curve.getPrimeWords(), 2);
			table = field.unpackTable(tableEnc);
		} else {
			table = null;
		}
	}

	public synchronized byte[] encodePrecomputation() {
		if (table != null) {
			return MontgomeryField.packTable(curve.getPrimeWords(), table);
		} else {
			return null;
		}
	}

	int[] getY() {
		return y;
	}

	synchronized int[][] getTable() {
		return table;
	}

	private final CurveParams curve;
	private final int[] y;
	private int[][] table;
}
