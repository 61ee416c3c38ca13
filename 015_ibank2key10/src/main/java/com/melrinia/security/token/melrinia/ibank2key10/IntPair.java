package com.melrinia.security.token.melrinia.ibank2key10;

/**
 * A 64-bit block as two 32-bit halves, as BlockCipherCore reads and writes it.
 */
final class IntPair {

	private int low;
	private int high;

	final int getLow() {
		return low;
	}

	final void setLow(int low) {
		this.low = low;
	}

	final int getHigh() {
		return high;
	}

	final void setHigh(int high) {
		this.high = high;
	}
}
