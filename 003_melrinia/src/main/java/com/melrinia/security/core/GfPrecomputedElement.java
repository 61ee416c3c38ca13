/*
 * Keeps a base, an order and a scalar as word arrays of one shared length, plus an optional window
 * table built from the scalar in Montgomery form over the base. precompute builds the table and
 * loadPrecomputed checks and installs a packed one. exportPrecomputed packs the current table
 * again. These three and getPrecomputed lock the instance, because precomputed is the only field
 * that changes after construction.
 */
package com.melrinia.security.core;

public class GfPrecomputedElement {
	private final int wordCount;
	private int[][] precomputed = null;
	private final int[] base;
	private final int[] order;
	private final int[] scalar;

	GfPrecomputedElement(int[] base, int[] order, int[] scalar) {
		this.scalar = Utils.copy(scalar);
		this.base = Utils.copy(base);
		this.order = Utils.copy(order);
		this.wordCount = base.length;
	}

	public GfPrecomputedElement(byte[] baseBytes, byte[] orderBytes, byte[] scalarBytes) {
		// The word count comes from the base bytes alone, and order and scalar are read into that
		// many words; for example, 32 base bytes give 8 words.
		wordCount = baseBytes.length / 4;
		this.scalar = Utils.fromByteArray(scalarBytes, wordCount);
		this.base = Utils.fromByteArray(baseBytes, wordCount);
		this.order = Utils.fromByteArray(orderBytes, wordCount);
	}

	public byte[] getBaseBytes() {
		int sigWords = Utils.wordLength(base) << 2;
		return Utils.toByteArray(base, sigWords);
	}

	public byte[] getOrderBytes() {
		int sigWords = Utils.wordLength(order) << 2;
		return Utils.toByteArray(order, sigWords);
	}

	public byte[] getScalarBytes() {
		int sigWords = Utils.wordLength(scalar) << 2;
		return Utils.toByteArray(scalar, sigWords);
	}

	public int getOrderBitLength() {
		// Rounds the bit length up to whole bytes and then doubles it, so a 255-bit order gives
		// (255 + 7) >>> 3 = 32 bytes and the method returns 64.
		return (MultiPrecisionMath.bitLength(order) + 7) >>> 3 << 1;
	}

	final int[] getBaseWords() {
		return base;
	}

	final int[] getOrderWords() {
		return order;
	}

	final int[] getScalarWords() {
		return scalar;
	}

	final int getWordCount() {
		return wordCount;
	}

	final synchronized int[][] getPrecomputed() {
		return precomputed;
	}

	public synchronized void precompute(int window) {
		int windows;

		if ((windows = Utils.getWidthByOptLevel(window)) != 0) {
			MontgomeryField field = new MontgomeryField(base, 2);
			int[] scalarMont = new int[wordCount];
			field.toMontgomery(scalar, scalarMont);
			precomputed = field.precomputeWindows(scalarMont, windows);
		} else
			precomputed = null;
	}

	public synchronized void loadPrecomputed(byte[] packedTable) {
		if (packedTable == null) {
			precomputed = null;
			return;
		}

		MontgomeryField field = new MontgomeryField(base, 2);
		int[] scalarMont = new int[wordCount];
		int[][] table = field.unpackTable(packedTable);

		field.toMontgomery(scalar, scalarMont);

		// Entry 1 of the unpacked table must equal the scalar in Montgomery form, so a table built
		// for another scalar or base is rejected before it replaces the current one.
		if (!MultiPrecisionMath.equals(scalarMont, table[1]))
			throw new IllegalArgumentException("precomputations are not for current GF(p) element a");

		precomputed = table;
	}

	public synchronized byte[] exportPrecomputed() {
		if (precomputed != null)
			return MontgomeryField.packTable(base, precomputed);
		else
			return null;
	}
}
