package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.CharConversionException;

/** This class translates between raw big-endian UTF32 bytes and UTF16 chars.
 * Code points above U+FFFF are represented as surrogate pairs. */
class StringDecoder implements Asn1Decoder {
    public static final int MAX_BMP = 0xffff;
    public static final int MAX_CODE_POINT = 0x10ffff;
    public static final char REPLACEMENT_CHAR = (char)0xfffd;
    public static final int SUPPLEMENTARY_BASE = 0x010000;
    public static final int SURROGATE_SHIFT = 10;
    public static final int TEN_BIT_MASK = 0x03FF;
    public static final int HIGH_SURROGATE_START = 0xd800;
    public static final int HIGH_SURROGATE_END = 0xdcff;
    public static final int LOW_SURROGATE_START = 0xdc00;
    public static final int LOW_SURROGATE_END = 0xdfff;

    /** Conversion function which takes bytes of UTF32 and returns a char array in
     * UTF16 represenation. */
    @Override
    public char[] decode(byte[] b, int off, int len)
        throws CharConversionException {
	// Every 4 input bytes yield at least one char, so len / 4 is the minimum capacity.
	CharArrayWriter out = new CharArrayWriter(len / 4);
	int max = off + len;
	while (off < max) {
	    // A trailing group of 1 to 3 bytes is rejected rather than dropped.
	    if (max - off < 4)
		throw new CharConversionException("input exhausted");
	    // assemble the big-endian 32-bit code point
	    int high = ((b[off++] & 0xff) << 24) + ((b[off++] & 0xff) << 16) + ((b[off++] & 0xff) << 8) + (b[off++] & 0xff);
            if (high <= MAX_BMP) {
                // fits into a single char
                out.write(high & MAX_BMP);
            } else if (high <= MAX_CODE_POINT) {
                // split into a high and a low surrogate
                int codePoint = high - SUPPLEMENTARY_BASE;
                out.write((codePoint >>> SURROGATE_SHIFT) + HIGH_SURROGATE_START);   // upper 10 bits
                out.write((codePoint & TEN_BIT_MASK) + LOW_SURROGATE_START);    // lower 10 bits
            } else {
                // Values above U+10FFFF become one U+FFFD without throwing.
                out.write(REPLACEMENT_CHAR); // insert Unicode substitution character FFFD
            }
	}

	return out.toCharArray();
    }


    /** Conversion function which takes a char array in UTF16 represenation and returns a byte array of UTF32.
     */
    @Override
    public byte[] encode(char[] c, int off, int len)
        throws CharConversionException {
        // Capacity is sized for the common case of one code point per input char.
        ByteArrayOutputStream out
            = new ByteArrayOutputStream(len * 4);
        int max = off + len;
        while (off < max) {
            char high = c[off++];
            int unified;
            if (high >= HIGH_SURROGATE_START && high <= HIGH_SURROGATE_END) {
                // UTF16 Surrogate
                if (off == max) {
                    // A high surrogate as the last char has no partner, so the input is rejected.
                    throw new CharConversionException("input exhausted");
                }
                char low = c[off++];
                if (low < LOW_SURROGATE_START || low > LOW_SURROGATE_END) {
                    throw new CharConversionException("UTF16 high character not followed by a UTF16 low character");
                }
                // Example: 0xD83D, 0xDE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600.
                unified = SUPPLEMENTARY_BASE + (((high - HIGH_SURROGATE_START) << SURROGATE_SHIFT) + (low - LOW_SURROGATE_START));
            } else {
                // Any other char, including a low surrogate on its own, is written as its own code
                // point.
                unified = high & MAX_BMP;
            }
	    // write the code point as four big-endian bytes
	    out.write((unified & 0xff000000) >>> 24);
	    out.write((unified & 0x00ff0000) >>> 16);
	    out.write((unified & 0x0000ff00) >>>  8);
	    out.write( unified & 0x000000ff);
        }
        return out.toByteArray();
    }

}
