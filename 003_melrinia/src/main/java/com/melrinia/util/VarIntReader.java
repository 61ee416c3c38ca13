package com.melrinia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the base 128 numbers that {@link ByteWriter#writeVarLength} writes.
 */
class VarIntReader {
    private VarIntReader() {
    }

    /**
     * Reads one number of at most nine bytes, lowest 7 bits first; a trailing zero byte is
     * refused, as is a number longer than nine bytes.
     */
    static long read(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1)
            throw new EOFException();

        long num = b & 0x7F;
        int i = 0;

        while ((b & 0x80) != 0x00) {
            if (++i >= 9)
                throw new DataFormatException("Variable length number is too long");

            b = in.read();
            if (b == -1)
                throw new EOFException();

            if (b == 0x00)
                throw new DataFormatException("Variable length number is not in its shortest form");

            num |= (long)(b & 0x7F) << (i * 7);
        }

        return num;
    }
}
