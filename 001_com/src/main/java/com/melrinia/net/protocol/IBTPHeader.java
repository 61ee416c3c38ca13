package com.melrinia.net.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class IBTPHeader implements common header protocol
 * 
 */
public class IBTPHeader {
    /**
     * Default charset for header keys and values, also used when an empty or null encoding is set.
     */
    private static final String DEFAULT_ENCODING = "ISO8859_1";

    // header encoding and dict
    private String encoding = DEFAULT_ENCODING;
    /**
     * Keys are stored upper-cased, so lookups ignore case; a Hashtable gives no set order on
     * write.
     */
    private Hashtable header = new Hashtable();

    public IBTPHeader() {
    }

    /** sets the encoding for this header */
    public void setEncoding(String encoding) {
        if (encoding == null || encoding.length() == 0) {
            this.encoding = DEFAULT_ENCODING;
        } else {
            this.encoding = encoding;
        }
    }

    /** returns the encoding for this header */
    public String getEncoding() {
        return this.encoding;
    }

    /** set header property */
    public void set(String key, String value) {
        // A null value is stored as "" because Hashtable rejects nulls; a null key throws.
        header.put(key.toUpperCase(), value == null ? "" : value);
    }

    /** get header property */
    public String get(String key) {
        // Upper-cased here too, so get("content-type") finds "CONTENT-TYPE".
        return (String) header.get(key.toUpperCase());
    }

    /** remove header property */
    public void remove(String key) {
        header.remove(key.toUpperCase());
    }

    /** get all keys */
    public Enumeration keys() {
        return header.keys();
    }

    /** writes header to stream */
    public void writeTo(OutputStream out) throws IOException {
        // layout: <encoding>'\n', extension lines, <key>':'<value>'\n' lines, final '\n'
        out.write(encoding.getBytes());
        out.write('\n');
        writeExtensions(out);

        Enumeration e = header.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = get(key);
            out.write(key.getBytes(encoding));
            out.write(':');
            out.write(val.getBytes(encoding));
            out.write('\n');
        }

        out.write('\n'); // last eol
        out.flush();
    }

    /** specific writer class */
    protected void writeExtensions(OutputStream out) throws IOException {
        // does nothing
    }

    /** reads header from stream to this object */
    public void parseFrom(InputStream in) throws IOException {

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] bytes;

        bytes = readLine(in, buf);
        // The first line names the charset used for every later key and value.
        setEncoding(new String(bytes)); // set encoding
        parseExtensions(in, buf); // parse extensions if any
        // parse key: value lines ...
        String key, val;
        int idx;

        // Stops at a line without ':', including the empty end line and end of stream.
        while ((idx = readLine(in, buf, ':')) != -1) {
            bytes = buf.toByteArray();
            key = new String(bytes, 0, idx, encoding);
            // Only the first ':' splits, so a value may contain more colons.
            val = new String(bytes, idx + 1, bytes.length - idx - 1, encoding);
            set(key, val); // push into header
        }
    }

    /** specific parsing */
    protected void parseExtensions(InputStream in, ByteArrayOutputStream out) throws IOException {
        // does nothing
    }

    /** reads line from stream (without trailing \n) */
    protected byte[] readLine(InputStream in, ByteArrayOutputStream out) throws IOException {
        // A zero char as the splitter means lines are read whole.
        readLine(in, out, (char) 0);
        return out.toByteArray(); // return read bytes
    }

    /** read line from stream, return position of first splitter entry (-1 if not found) */
    private int readLine(InputStream in, ByteArrayOutputStream buf, char splitter) throws IOException {
        int ch, idx;

        buf.reset();
        idx = -1;
        // Stops at LF or end of stream; a CR stays in the line.
        while ((ch = in.read()) >= 0 && ch != '\n') {
            // Keeps the first match only.
            if (ch == splitter && idx == -1) {
                idx = buf.size();
            }
            buf.write(ch);
        }
        return idx;
    }
}
