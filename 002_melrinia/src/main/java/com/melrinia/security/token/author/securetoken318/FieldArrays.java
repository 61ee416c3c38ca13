package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.TaggedEncodable.EncodableVector;

/**
 * Utilities for comparing {@code int[]} and {@code byte[]} values.
 */
public final class FieldArrays {
	/**
	 * An array holding 1 in its last element and zero elsewhere.
	 */
	private final int[] ones;

	/**
	 * An array holding 2 in its last element and zero elsewhere.
	 */
	private final int[] twos;

	/**
	 * The index of the last element.
	 */
	private int top;

	/**
	 * maxLen must be at least 1, or the last-element writes fail.
	 */
	public FieldArrays(int maxLen) {
		this.top = maxLen - 1;
		this.ones = new int[maxLen];
		this.twos = new int[maxLen];
		this.ones[this.top] = 1;
		this.twos[this.top] = 2;
	}

	/**
	 * Compare two {@code int[]} arrays, ignoring leading zero elements.
	 */
	public static boolean equalsTrimmed(final int[] a, final int[] b) {
		boolean result;
		final int aLength = EncodableVector.getSignificantLength(a);
		final int bLength = EncodableVector.getSignificantLength(b);
		if (aLength != bLength) {
			result = false;
		} else {
			result = true;
			// Both arrays are walked from their first significant element. The loop is bounded by
			// a's length, which works because the significant lengths are equal.
			final int max = a.length;
			int i = a.length - aLength;
			int j = b.length - bLength;
			while (i < max) {
				if (a[i] != b[j]) {
					result = false;
					break;
				}
				i++;
				j++;
			}
		}
		return result;
	}

	/**
	 * Compare two {@code byte[]} arrays. The compared arrays are equal if they
	 * have the same length and contain the same bytes.
	 */
	public static boolean equalsBytes(final byte[] a, final byte[] b) {
		final boolean result;
		if (a.length != b.length) {
			result = false;
		} else {
			// compare from the tail end
			boolean same = true;
			// Compares from the last element backwards. The result is the same as a forward
			// comparison, since it only stops at a mismatch.
			for (int i = a.length - 1; i >= 0; --i) {
				if (a[i] != b[i]) {
					same = false;
					break;
				}
			}
			result = same;
		}
		return result;
	}

}
