package com.melrinia.util;

/**
 * Decodes bytes against a rolling 256-entry table: each output byte is the input byte minus
 * a table byte, and the input byte is then stored into the table.
 */
public class ArcfourCipher extends SboxState
{
	public ArcfourCipher(int size)
	{
		super(size);
	}

	/**
	 * Writes to out from index 0 whatever ofs is; out must hold len bytes.
	 */
	public void process(byte[] in, int ofs, int len, byte[] out)
	{
		for (int i1 = 0; i1 < len; i1++)
		{
			// Index decreases each step; masking with 0xff wraps it into the 256-entry table,
			// negatives included.
			byte b = table[(size + index) & 0xff];
			table[(index--) & 0xff] = in[ofs + i1];
			out[i1] = (byte)(in[ofs + i1] - b);
		}
	}
}
