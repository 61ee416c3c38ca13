/*
 * Holds string key-value pairs with case-insensitive keys and reads and writes them as lines. The
 * first line names the character encoding, and any header comes from the subclass hooks. Then
 * comes one key:value line per entry, with a blank line at the end. Keys and values use the named
 * encoding, while the encoding line itself uses the platform default.
 */
package com.melrinia.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class EncodedProperties {

    private static final String DEFAULT_ENCODING = "ISO8859_1";

    private String encoding = DEFAULT_ENCODING;
    private Hashtable entries = new Hashtable();

    public void setEncoding(String encoding) {
        // Null or empty falls back to ISO8859_1, so a blank first line on load also selects it.
        if (encoding == null || encoding.length() == 0) {
            this.encoding = DEFAULT_ENCODING;
        } else {
            this.encoding = encoding;
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public void put(String key, String value) {
        // Keys are upper-cased on both put and get, so "name" and "NAME" share one entry. A null
        // value is stored as an empty string, because Hashtable rejects null.
        entries.put(key.toUpperCase(), value == null ? "" : value);
    }

    public String get(String key) {
        return (String)entries.get(key.toUpperCase());
    }

    public Enumeration keys() {
        return entries.keys();
    }

    public void store(OutputStream out) throws IOException {
        out.write(encoding.getBytes());
        out.write('\n');
        writeHeader(out);
        // Entries come out in the Hashtable's enumeration order, not in insertion order.
        for (Enumeration en = entries.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            String value = get(key);
            out.write(key.getBytes(encoding));
            out.write(':');
            out.write(value.getBytes(encoding));
            out.write('\n');
        }
        out.write('\n');
        out.flush();
    }

    protected void writeHeader(OutputStream out) throws IOException {
    }

    public void load(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] encodingBytes = readLine(in, buffer);
        setEncoding(new String(encodingBytes));
        readHeader(in, buffer);
        for (;;) {
            // Each line splits at its first colon, so "NAME:a:b" gives key NAME and value "a:b". A
            // line with no colon ends loading; the closing blank line and the end of the stream
            // are both such lines.
            int pos = readLine(in, buffer, ':');
            byte[] lineBytes = buffer.toByteArray();
            if (pos == -1) {
                break;
            }
            int valueOffset = pos + 1;
            put(new String(lineBytes, 0, pos, encoding), new String(lineBytes, valueOffset, lineBytes.length - valueOffset, encoding));
        }
    }

    protected void readHeader(InputStream in, ByteArrayOutputStream buffer) throws IOException {
    }

    protected byte[] readLine(InputStream in, ByteArrayOutputStream buffer) throws IOException {
        // The NUL mark only sets a split position, which is ignored here; the line's bytes,
        // without the newline, are returned.
        readLine(in, buffer, '\0');
        return buffer.toByteArray();
    }

    private int readLine(InputStream in, ByteArrayOutputStream buffer, char mark) throws IOException {
        // The buffer is reused across lines, so it is cleared first. pos records only the first
        // mark byte, as an offset into the line.
        buffer.reset();
        int pos = -1;
        for (;;) {
            int b = in.read();
            if (b < 0 || b == '\n') {
                break;
            }
            if (b == mark && pos == -1) {
                pos = buffer.size();
            }
            buffer.write(b);
        }
        return pos;
    }
}
