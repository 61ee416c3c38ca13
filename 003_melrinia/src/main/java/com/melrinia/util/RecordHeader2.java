package com.melrinia.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One record entry of a ResourceFile: the record's name as zero-terminated single-byte text,
 * then its type code (ResourceType) and its byte count as 32-bit ints. The records' bytes follow
 * the entries in entry order.
 */
public class RecordHeader2 {
    private String name;
    private int flags;
    private int offset;

    public RecordHeader2(DataInputStream stream) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int ch = stream.read(); ch != 0; ch = stream.read()) {
            if (ch == -1) throw new EOFException();
            sb.append((char) ch);
        }
        name = sb.toString();
        flags = stream.readInt();
        offset = stream.readInt();
    }

    public String getName() {
        return name;
    }

    /** The record's type code. */
    public int getFlags() {
        return flags;
    }

    /** The record's byte count. */
    public int getOffset() {
        return offset;
    }
}
