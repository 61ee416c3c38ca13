package com.melrinia.harver.core.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Converts characters to and from the bank's single-byte code pages: Cp1251 for the fixed-line
 * files AppContext2 reads and writes, Cp866 for DBF fields.
 */
public class CharCodec {

    private static final Charset CP1251 = Charset.forName("Cp1251");
    private static final Charset CP866 = Charset.forName("Cp866");

    private CharCodec() {}

    public static byte[] encode(char[] chars) {
        return toBytes(chars, CP1251);
    }

    public static char[] decode(byte[] bytes) {
        CharBuffer cb = CP1251.decode(ByteBuffer.wrap(bytes));
        char[] chars = new char[cb.remaining()];
        cb.get(chars);
        return chars;
    }

    public static byte[] encodeCp866(char[] chars) {
        return toBytes(chars, CP866);
    }

    private static byte[] toBytes(char[] chars, Charset charset) {
        ByteBuffer bb = charset.encode(CharBuffer.wrap(chars));
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }
}
