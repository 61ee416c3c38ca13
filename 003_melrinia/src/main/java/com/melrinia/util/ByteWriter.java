package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * A class to write various numeric values to an OutputStream.
 */
public class ByteWriter extends Base128Sizes {

    /**
     * Writes a CRC32 checksum for a byte array to the output stream.
     * 
     * @param out
     *            the OutputStream to write to
     * @param data
     *            the byte array
     * @throws IOException
     *             if the stream cannot be written to
     */
    public static void writeCrc32(OutputStream out, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        long sum = crc.getValue();

        for (int i = 0; i < 4; i++) {
            // Writes the low 32 bits of the CRC least significant byte first, always exactly 4
            // bytes. For example, 0x11223344 is written as 44 33 22 11.
            out.write((byte) (sum >>> (i * 8)));
        }
    }

    /**
     * Writes a 32 or 64 bit value using an encoding similar to Google protocol buffers' "varints".
     * 
     * @param os
     *            the OutputStream to write to
     * @param value
     *            the value to write
     * @throws IOException
     *             if the stream cannot be written to
     */
    public static void writeVarLength(OutputStream os, long value) throws IOException {
        // Writes 7 bits per byte with the lowest group first, and the high bit marks that more
        // bytes follow. For example, 300 is written as AC 02. A negative value is treated as
        // unsigned, so it takes 10 bytes.
        while ((value & ~0x7FL) != 0L) {
            os.write((byte) (value | 0x80L));
            value >>>= 7;
        }
        os.write((byte) value);
    }
}
