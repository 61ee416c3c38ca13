package com.melrinia.util;

/**
 *  Size constants and a helper for the length of base 128 encoded numbers.
 */

public class Base128Sizes
{
	public final static int  ENCODING_GROUP_BITS = 7;

    public final static long MAX_LONG_VALUE    = Long.MAX_VALUE;

	public final static int  BLOCK_SIZE      = 1024;

	public final static int  SEGMENT_SHIFT       = 12;

	public final static long MAX_SIZE          = 17179869184L;


	/**
	 *  Returns the number of 7-bit groups needed to encode the value.
	 **/
	public static int encodedLength(long value)
	{
	    // The do-while makes 0 take one byte to represent.
	    int encodedLength = 0;

	    // Counts 7-bit groups by shifting until the value is zero; for 300 that is two groups.
	    do
	    {
	        encodedLength++;
	    }
	    while ((value >>= 7) != 0);

	    return encodedLength;
	}
}
