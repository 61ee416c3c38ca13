package com.melrinia.util;

import com.melrinia.document.DocumentData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A record's text form ("name=value" lines, as DocumentData writes it) as bytes in the record's
 * own encoding.
 */
public final class RecordSerializer {
    private RecordSerializer() {
    }

    public static byte[] serialize(DocumentData record, boolean ignoreExcluded) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(bytes, record.getEncoding());
        record.writeTo(writer, ignoreExcluded);
        writer.flush();
        return bytes.toByteArray();
    }
}
