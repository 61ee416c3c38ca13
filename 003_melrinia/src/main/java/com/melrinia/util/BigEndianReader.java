/*
 * Turns a byte stream into chars by reading each pair of bytes as one big-endian 16-bit value,
 * high byte first, so the bytes 0x00 0x41 become 'A'.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class BigEndianReader extends Reader {
    private InputStream stream;

    public BigEndianReader(InputStream stream) {
        this.stream = stream;
    }

    public int read() throws IOException {
        int b1 = this.stream.read();
        if (b1 == -1)
            return -1;

        // If the stream ends after the first byte of a pair, that lone byte is dropped and end of
        // stream is reported.
        int b2 = this.stream.read();
        if (b2 == -1)
            return -1;
        return b1 << 8 | b2;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int i = 0;
        while (i < len) {
            int b = read();
            if (b == -1)
                return (i == 0) ? -1 : i;
            cbuf[off++] = (char) b;
            ++i;
        }
        return len;
    }

    public void close() throws IOException {
        this.stream.close();
    }
}
