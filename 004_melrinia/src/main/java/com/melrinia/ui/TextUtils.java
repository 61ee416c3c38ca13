package com.melrinia.ui;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Text to bytes (Cp1251, the ticker's wire charset) and bytes to hex text.
 */
public final class TextUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private TextUtils() {
    }

    public static byte[] toBytes(char[] chars) {
        ByteBuffer buffer = Charset.forName("Cp1251").encode(CharBuffer.wrap(chars));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
