/*
 * Holds shared constants for a bit-probability coder on an 11-bit scale, plus a helper that resets
 * a probability table.
 */
package com.melrinia.util;

import java.util.Arrays;

public abstract class RangeCoderConstants
{
	static final int BYTE_BITS = 8;
	/**
	 * -1 shifted left by 24 gives 0xFF000000, the int with only its top 8 bits set.
	 */
	static final int TOP_VALUE = -1 << 24;
	static final int BIT_MODEL_BITS = 11;
	static final int BIT_MODEL_TOTAL = 1 << BIT_MODEL_BITS;
	/**
	 * 2048 / 2, so every probability starts at 1024, an even split.
	 */
	static final short PROB_INIT = BIT_MODEL_TOTAL / 2;
	static final int MOVE_BITS = 5;
	
	public static final void initProbs(short[] probs)
	{
		Arrays.fill(probs, PROB_INIT);
	}
}
