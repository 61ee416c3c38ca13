package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** The Index of an XZ Stream written by XzIndexWriter and checked by XzIndex2 against the Blocks it decoded. */
class XzIndexTest {
    private static XzIndex2 decoded(long[][] blocks) throws Exception {
        XzIndex2 index = new XzIndex2();
        for (long[] b : blocks)
            index.addRecord(b[0], b[1]);
        return index;
    }

    @Test
    void writtenIndexReadsBackOnlyForTheSameBlocks() throws Exception {
        long[][] blocks = { { 1234, 70000 }, { 77, 300 } };
        XzIndexWriter writer = new XzIndexWriter();
        for (long[] b : blocks)
            writer.addRecord(b[0], b[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeIndex(out);
        byte[] bytes = out.toByteArray();
        assertEquals(writer.getIndexSize(), bytes.length);
        assertEquals(0, bytes.length % 4);

        // The reader has consumed the Index Indicator (0x00) before readIndex.
        decoded(blocks).readIndex(new ByteArrayInputStream(bytes, 1, bytes.length - 1));

        long[][] other = { { 1234, 70000 }, { 77, 301 } };
        assertThrows(LzmaException.class,
                () -> decoded(other).readIndex(new ByteArrayInputStream(bytes, 1, bytes.length - 1)));
        bytes[bytes.length - 1] ^= 1;
        assertThrows(LzmaException.class,
                () -> decoded(blocks).readIndex(new ByteArrayInputStream(bytes, 1, bytes.length - 1)));
    }
}
