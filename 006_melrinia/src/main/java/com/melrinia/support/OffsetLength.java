/*
 * Holds a mutable offset and length pair, printed as "offset: N, len: M".
 */
package com.melrinia.support;

class OffsetLength
{
	public int offset;
	public int length;
	
	public OffsetLength(int offset, int length)
	{
		this.offset = offset;
		this.length = length;
	}
	
	public String toString()
	{
		return "offset: " + offset + ", len: " + length;
	}
}
