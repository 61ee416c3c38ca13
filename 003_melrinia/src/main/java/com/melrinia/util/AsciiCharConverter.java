/*
 * Converts between bytes and chars in the 7-bit range only, and throws CharConversionException on
 * the first value above 0x7F. Both methods read len elements starting at start and fill a fresh
 * array from index 0.
 */
package com.melrinia.util;

class AsciiCharConverter implements Asn1Decoder {

	public char[] decode(byte[] in, int start, int len) 
	throws java.io.CharConversionException {

		char[] out = new char[len];
		int p = start;

		for (int i = 0; i < len; i++) {
			if ((in[p] & 0x80) != 0)
				throw new java.io.CharConversionException("Invalid character: "+
					in[p]);
			out[i] = (char) (in[p] & 0x7F);
			p++;
		}

		return out;
	}

	public byte[] encode(char[] in, int start, int len) 
	throws java.io.CharConversionException {

		byte[] out = new byte[len];
		int p = start;

		for (int i = 0; i < len; i++) {
			// Masking keeps a char unchanged only if it is at most 0x7F, so for example 0xE9
			// fails.
			if ((in[p] & 0x7F) != in[p])
				throw new java.io.CharConversionException("Invalid character: "+
					in[p]);
			out[i] = (byte) (in[p] & 0x7F);
			p++;
		}

		return out;
	}

}
