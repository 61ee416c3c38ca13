/*
 * Parses a binary header from a stream in this order: a 4-byte big-endian magic number, a
 * zero-terminated description, an unsigned 16-bit record count, then that many RecordHeader2
 * entries read from the same stream. Only the stream constructor sets the fields. The protected
 * constructor leaves them null.
 */
package com.melrinia.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceFile {
    private static final int MAGIC = 0x45545459;
    private String description;
    private RecordHeader2[] records;

    protected ResourceFile() {
    }

    public ResourceFile(InputStream in) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        int magic = stream.readInt();
        // A mismatch throws RuntimeException, not IOException, before anything else is read.
        if (magic != MAGIC) throw new RuntimeException("Invalid magic number");
        StringBuffer sb = new StringBuffer();
        for (;;) {
            // Reads the underlying stream directly. DataInputStream does not buffer, so the
            // following readUnsignedShort starts right after the terminator. Each byte becomes one
            // char.
            int ch = in.read();
            // zero terminates the description; -1 means the stream ended early
            if (ch == 0 || ch == -1) break;
            sb.append((char) ch);
        }
        description = sb.toString();
        int count = stream.readUnsignedShort();
        records = new RecordHeader2[count];
        for (int i = 0; i < count; ++i) {
            records[i] = new RecordHeader2(stream);
        }
    }

    public String getDescription() {
        return description;
    }

    public int getRecordCount() {
        return records.length;
    }
    
    public RecordHeader2 getRecord(int index) {
        return records[index];
    }
}
