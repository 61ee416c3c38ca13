/*
 * Converts between bytes and chars for the ASN.1 PrintableString set: letters, digits, space and
 * eleven punctuation marks, held in a lookup table indexed by character code. decode silently
 * leaves a zero char for any byte outside the set, while encode rejects such a char with an
 * exception.
 */
package com.melrinia.util;

import java.io.CharConversionException;

class BerCharReader implements Asn1Decoder {

    private static boolean PRINTABLE_CHARS[] = new boolean[128];

    static {
        for (char i = 'A'; i <= 'Z'; i++) {
            PRINTABLE_CHARS[i] = true;
        }

        for (char i = 'a'; i <= 'z'; i++) {
            PRINTABLE_CHARS[i] = true;
        }

        for (char i = '0'; i <= '9'; i++) {
            PRINTABLE_CHARS[i] = true;
        }

        PRINTABLE_CHARS[' '] = true;
        PRINTABLE_CHARS['\''] = true;
        PRINTABLE_CHARS['('] = true;
        PRINTABLE_CHARS[')'] = true;
        PRINTABLE_CHARS['+'] = true;
        PRINTABLE_CHARS[','] = true;
        PRINTABLE_CHARS['-'] = true;
        PRINTABLE_CHARS['.'] = true;
        PRINTABLE_CHARS['/'] = true;
        PRINTABLE_CHARS[':'] = true;
        PRINTABLE_CHARS['='] = true;
        PRINTABLE_CHARS['?'] = true;
    }

    @Override
    public char[] decode(byte[] arr, int ofs, int len) {
        char[] chars = new char[len];

        // The output index i starts at 0, while the input index j starts at ofs.
        int j = ofs;
        for (int i = 0; i < len; i++) {
            // The high-bit test comes first, so a negative byte never indexes the 128-entry table.
            if ((arr[j] & 0x80) == 0 && PRINTABLE_CHARS[arr[j]]) {
                chars[i] = (char)arr[j];
            }

            j++;
        }

        return chars;
    }

    @Override
    public byte[] encode(char[] arr, int ofs, int len) throws CharConversionException {
        byte[] bytes = new byte[len];

        int j = ofs;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF80 keeps chars above 127 from indexing past the table before the
            // lookup.
            if ((arr[j] & 0xFF80) == 0 && PRINTABLE_CHARS[arr[j]]) {
                bytes[i] = (byte)(arr[j] & 0x7F);
            }
            else {
                throw new CharConversionException(
                    arr[j] +  " is not a valid character for a PrintableString");
            }

            j++;
        }

        return bytes;
    }
	
}
