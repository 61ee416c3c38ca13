/*
 * Text content built on KeyValueContent that turns its toString() into bytes. It uses the named
 * charset when one is given, and otherwise a manual two-bytes-per-char big-endian encoding.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class EncodedText extends KeyValueContent implements Serializable {

    public EncodedText() {}
    
    public EncodedText(String content) {
        // The string is stored in the inherited field type.
        this.type = content;
    }

    public EncodedText(InputStream in, String charset) throws IOException {
        super(in, charset);
    }

    public void setContent(String content) {
        this.type = content;
    }

    public final byte[] toBytes(String charset) {
        // A null charset falls back to the manual encoding in toBytes().
        if(charset == null) {
            return toBytes();
        }
        try {
            return toString().getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked RuntimeException carrying only the
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    // Кодирует текст в UTF-16BE без маркера порядка байтов
    public final byte[] toBytes() {
        char[] contentChars = toString().toCharArray();
        // Example: the char U+0416 becomes the byte 0x04 followed by 0x16, so a 3-char text gives
        // 6 bytes.
        byte[] bytes = new byte[contentChars.length << 1];
        for (int i = 0, j = contentChars.length; i < j; i++) {
            bytes[i << 1] = (byte) ((contentChars[i] & 0xFF00) >>> 8);
            bytes[(i << 1) + 1] = (byte) (contentChars[i] & 0xFF);
        }
        return bytes;
    }
}
