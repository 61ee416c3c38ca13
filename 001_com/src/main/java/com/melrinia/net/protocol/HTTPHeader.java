package com.melrinia.net.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ordered list of header lines as parallel key and value arrays; a null key marks a line without a
 * ':' (such as an HTTP status line), kept so writeAllTo can emit it and getValue(0) can read it.
 */
public class HTTPHeader {
    private String[] keys;
    private String[] values;
    private int numKeys = 0;

    public HTTPHeader() {
        realloc();
    }

    public void add(String key, String value) {
        // Grows the arrays before the write so index numKeys is always in range.
        realloc();
        keys[numKeys] = key;
        values[numKeys] = value;
        numKeys++;
    }

    /**
     * Index is insertion order; out-of-range indexes give null instead of throwing.
     */
    public String getValue(int num) {
        if (num < 0 || num >= numKeys) {
            return null;
        }
        return values[num];
    }


    //
    // writers ...
    //

    public void writeTo(OutputStream os) throws IOException {
        StringBuffer line = new StringBuffer();
        // Walks the whole array capacity, not just numKeys; unused slots are null and are skipped
        // by the key check.
        for (int i = 0; i < keys.length; i++) {
            // Lines with a null key are dropped here, so a parsed status line is never written;
            // writeAllTo keeps them.
            if (keys[i] != null) {
                line.setLength(0);
                line.append(keys[i]); // key
                // A null value writes the bare key with no ": " separator.
                line.append(values[i] == null ? "" : (": " + values[i])); // value
                line.append("\r\n"); // eol
                os.write(line.toString().getBytes());
            }
        }
        // The empty line ends the header block; a proxy waits for it before answering a CONNECT.
        os.write('\r'); // last eol
        os.write('\n');
        os.flush();
    }

    public void writeAllTo(OutputStream os) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            line.setLength(0);
            if (keys[i] == null) {
                if (values[i] != null) {
                    // Lines stored without a key, such as a status line, are written as their raw
                    // value.
                    line.append(values[i]); // key == null, output is value
                } else {
                    continue; // both key and value are null, don't output
                }
            } else {
                line.append(keys[i]); // key
                line.append(values[i] == null ? "" : (": " + values[i])); // value
            }
            line.append("\r\n"); // eol
            os.write(line.toString().getBytes());
        }
        os.write('\r'); // last eol - always write this!
        os.write('\n');
        os.flush();
    }


    //
    // readers ...
    //

    /**
     * parses MIME header, leading whitespaces are cut off, trailing are trimmed
     * note: the trailing "\r\n" line is always expected!
     */
    public void parseFrom(InputStream is) throws IOException {
        if (is == null)
            return;

        // Doubled whenever full, so a 40-char line grows the buffer 16 -> 32 -> 64.
        char[] line = new char[16]; // initial line buffer ... will grow on demand

        int next = is.read();
        // A blank line (CR or LF first) or end of stream ends the header block.
        while (next != '\r' && next != '\n' && next >= 0) { // main loop
            // parse one header pair ...
            int nchar = 0;
            int colon = -1; // position of first ':'
            // Starts false when the line begins with whitespace, so a ':' on such a line never
            // counts as a key separator.
            boolean oneChar = (next > ' '); // still inside the leading token (no LWS or ':' seen yet)
            // append first char into line
            line[nchar++] = (char) next;
            // read whole line
            readLine:
            while (true) {
                int ch = is.read();
                if (ch < 0) {
                    next = -1;
                    break;
                }
                // check next char ...
                switch (ch) {
                case '\t':
                    // Falls through to the space case so a tab also ends the leading token.
                    ch = ' '; // tab is stored as a space
                case ' ':
                    oneChar = false;
                    break;
                case '\r':
                case '\n':
                    // eol char
                    next = is.read(); // peek char
                    // CRLF counts as one line end; a following CR is consumed too, so a CRLF CR
                    // ending is read ahead to the next byte.
                    if (ch == '\r' && next == '\n' && (next = is.read()) == '\r') {
                        next = is.read();
                    }
                    // A next line starting with a space or tab continues this one (folding); it is
                    // joined with a single space.
                    if (next != '\r' && next != '\n' && next <= ' ') {
                        ch = ' '; // folding, add single ' ' to line
                        break;
                    }
                    break readLine; // end of header line
                case ':':
                    // Only a ':' inside the leading token with at least one char before it splits
                    // key from value; "a b: c" stays keyless.
                    if (oneChar && nchar > 0)
                        colon = nchar; // save position
                    oneChar = false;
                    break;
                default:
                    break;
                }

                if (nchar >= line.length) { // realloc line
                    char[] newline = new char[2 * line.length];
                    System.arraycopy(line, 0, newline, 0, nchar);
                    line = newline;
                }
                line[nchar++] = (char) ch; // append chars to line
            }

            // remove trailing LWS from header value
            while (nchar > 0 && line[nchar - 1] <= ' ') {
                nchar--;
            }

            // got one header line
            String key = null;
            String value = null;
            // No separator: the whole trimmed line becomes the value with a null key, as with
            // "HTTP/1.0 200 OK".
            if (colon <= 0) {
                key = null;
                colon = 0;
            } else { // got a (key,value)
                key = String.copyValueOf(line, 0, colon);
                if (colon < nchar && line[colon] == ':')
                    colon++; // skip ':'
                while (colon < nchar && line[colon] <= ' ')
                    colon++; // skip LWS
            }

            // "Key:" with nothing after it gives an empty value rather than null.
            if (colon >= nchar) {
                value = new String(); // empty value
            } else {
                value = String.copyValueOf(line, colon, nchar - colon);
            }

            // add header pair
            add(key, value);

        } // end main loop
    }

    private void realloc() {
        // Grows by 8 slots per step; with 8 entries stored, capacity goes from 8 to 16.
        if (keys == null || numKeys >= keys.length) {
            String[] newKeys = new String[numKeys + 8];
            String[] newValues = new String[numKeys + 8];
            if (keys != null) {
                System.arraycopy(keys, 0, newKeys, 0, numKeys);
            }
            if (values != null) {
                System.arraycopy(values, 0, newValues, 0, numKeys);
            }
            keys = newKeys;
            values = newValues;
        }
    }
}
