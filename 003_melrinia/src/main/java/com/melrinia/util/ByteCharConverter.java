/*
 * Maps bytes to chars in the range 0 to 255 and back, one for one.
 */
package com.melrinia.util;

/*
* Converts bytes to chars and back one to one, without any encoding
* */
class ByteCharConverter implements Asn1Decoder {

    @Override
    public char[] decode(byte[] data, int offset, int length) {
        char[] d = new char[length];
        // Masking with 0xff stops sign extension, so byte -1 becomes char 255 rather than 65535.
        for (int i = 0; i < d.length; i++)
            d[i] = (char) (((int) data[offset + i]) & 0xff);
        return d;
    }

    @Override
    public byte[] encode(char[] data, int offset, int length) {
        String str = new String(data, offset, length);
        byte[] b = new byte[str.length()];
        for (int i = 0; i != b.length; i++) {
            // The cast keeps only the low 8 bits of each char.
            b[i] = (byte) str.charAt(i);
        }
        return b;
    }
}
