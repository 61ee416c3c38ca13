/*
 * Holds text key=value entries in insertion order and moves them to and from a line-based byte
 * stream: writeTo escapes backslashes and newlines in the encoded bytes and ends with an empty
 * line, and parseFrom or parseFromWindowsStream undo that up to an empty line or end of stream. A
 * counter of repeated adds feeds getLegacyNumKeys, and positional reads clamp oversized indexes.
 * Numeric template IDs select entries by position when mapping onto a DocumentContent.
 */
package com.melrinia.service;

import com.melrinia.document.DocumentContent;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

public class DefaultContent extends ObjectContent implements Serializable {


    /**
     * Incremented by add only when put replaced a non-null value, so add("a","1") then
     * add("a","2") leaves one key but getLegacyNumKeys() of 2; set never changes it.
     */
    private int legacyNumKeysAddition;


    protected DefaultContent() {
        super();
    }


    /**
     * Position 0 is therefore Content-Type; the add call dispatches to any subclass override.
     */
    public DefaultContent(String s) {
        super();
        type = s;
        add("Content-Type", s);
    }


    /**
     * type ends up null when the stream has no Content-Type line.
     */
    public DefaultContent(InputStream in, String cs) throws IOException {
        parseFrom(in, cs);
    }


    public void add(String k, String v) {
        this.add(k, v, "String");
    }


    /**
     * type is ignored; re-adding a key overwrites its value but keeps its original position.
     */
    public void add(String k, Object v, String type) {
        // a key added again still counts once more in getLegacyNumKeys()
        if (put(k, v) != null) {
            legacyNumKeysAddition++;
        }
    }


    public void set(String k, String v) {
        this.set(k, v, "String");
    }


    public void set(int idx, String v) {
        this.set(idx, v, "String");
    }


    public String getValue(String k) {
        return (String) getFieldValue(k);
    }


    public String getValue(int idx) {
        return (String) getFieldValue(idx);
    }


    public int getLegacyNumKeys() {
        return getNumKeys() + legacyNumKeysAddition;
    }


    /**
     * Negative i gives null; a too-large i prints a warning and is clamped to the last entry, so
     * with three entries i=5 returns the third value, while on an empty map the clamp gives -1 and
     * the array access throws ArrayIndexOutOfBoundsException.
     */
    public Object getFieldValue(int i) {
        if (i < 0)
            return null;

        if (i >= size()) {
            System.out.println("[WARNING] DefaultContent. method getFieldValue. index >= size()");
            i = size() - 1;
        }
        return values().toArray()[i];
    }


    /**
     * Clamps like getFieldValue but has no negative check, so a negative i throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getKey(int i) {
        if (i >= size()) {
            System.out.println("[WARNING] DefaultContent. method getKey. index >= size()");
            i = size() - 1;
        }
        return (String) keySet().toArray()[i];
    }


    public void writeTo(OutputStream out) throws IOException {
        writeTo(out, "Cp1251");
    }


    /**
     * Escapes are applied after encoding, so the output reads back through parseFrom with the same
     * charset; a null charSet means Cp1251, null keys are skipped and null values written empty.
     * Readers split at the first '=', so a value may contain '=' but a key round-trips only
     * without one.
     */
    public void writeTo(OutputStream out, String charSet) throws IOException {

        for (Iterator iter = keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            if (key != null) {
                Object value = get(key);
                String strVal = key + "=" + ((value == null) ? "" : value);

                byte[] bytes = null;

                if (charSet == null) {
                    bytes = strVal.getBytes("Cp1251");
                }
                else {
                    bytes = (strVal).getBytes(charSet);
                }

                for (int i = 0; i < bytes.length; i++) {
                    switch (bytes[i]) {
                        case '\\':
                            out.write('\\');
                            out.write('\\');
                            break;
                        case '\n':
                            out.write('\\');
                            out.write('n');
                            break;
                        default:
                            out.write(bytes[i]);
                    }
                }
                out.write('\n');
            }
        }
        out.write('\n');
        out.flush();
    }


    /**
     * The name written is mangledNames[pos] when the array reaches that far, otherwise the decimal
     * position, and the value is the one stored under that name; pos also advances past null keys,
     * keeping names aligned with insertion order.
     */
    public void writeTo(OutputStream out, String charSet, String[] mangledNames) throws IOException {
        int fieldPos = 0;
        for (Iterator iter = this.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            if (key != null) {
                String fName;
                if (mangledNames != null && mangledNames.length > fieldPos) {
                    fName = mangledNames[fieldPos];
                }
                else {
                    fName = Integer.toString(fieldPos);
                }
                Object value = get(fName);
                String strVal = fName + "=" + ((value == null) ? "" : value);

                byte[] bytes = null;

                if (charSet == null) {
                    bytes = strVal.getBytes("Cp1251");
                }
                else {
                    bytes = (strVal).getBytes(charSet);
                }

                for (int i = 0; i < bytes.length; i++) {
                    switch (bytes[i]) {
                        case '\\':
                            out.write('\\');
                            out.write('\\');
                            break;
                        case '\n':
                            out.write('\\');
                            out.write('n');
                            break;
                        default:
                            out.write(bytes[i]);
                    }
                }
                out.write('\n');
            }
            fieldPos++;
        }
        out.write('\n');
        out.flush();
    }


    public void parseFrom(InputStream stream) throws IOException {
        this.parseFrom(stream, null);
    }


    // Reads escaped key=value lines up to an empty line; Cp1251 is used when charsetName is null.
    public void parseFrom(InputStream stream, String charsetName) throws IOException {
        byte[] buf = new byte[80];
        int idx = 0;
        int ch = stream.read();
        int nch;

        while (ch != '\n' && ch >= 0) {
            idx = 0;
            while (ch != '\n' && ch >= 0) {
                // A backslash is read together with the next byte: a backslash pair stores one
                // backslash, backslash-n stores a newline byte, and before any other byte the
                // backslash is stored and that byte is processed next.
                if (ch == '\\')
                    switch (ch = stream.read()) {
                        case '\\':
                            nch = stream.read();
                            ch = '\\';
                            break;
                        case 'n':
                            nch = stream.read();
                            ch = '\n';
                            break;
                        default:
                            nch = ch;
                            ch = '\\';
                    }
                else
                    nch = stream.read();

                // Starts at 80 bytes and doubles when full: a 200-byte line grows it to 160, then
                // 320.
                if (idx >= buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, idx);
                    buf = newBuf;
                }

                buf[idx++] = (byte) ch;
                ch = nch;
            }

            // Reads the first byte of the next line; '\n' here means an empty line, which ends the
            // outer loop.
            ch = stream.read();

            String instr;

            if (charsetName == null) {
                instr = new String(buf, 0, idx, "Cp1251");
            }
            else {
                instr = new String(buf, 0, idx, charsetName);
            }

            // Lines without '=' are dropped; the key ends at the first '=', so "a=b=c" adds key
            // "a" with value "b=c". Entries go through add, so repeats count in getLegacyNumKeys.
            int pos = instr.indexOf('=');
            if (pos != -1) {
                add(instr.substring(0, pos), instr.substring(pos + 1));
            }
        }

        // Read from the map after parsing, so null when no Content-Type entry exists.
        type = getValue("Content-Type");
    }


    @Deprecated
    public void parseFromWidnowsStream(InputStream stream, String charsetName) throws IOException {
        parseFromWindowsStream(stream, charsetName);
    }


    /**
     * Reads a {@code charsetName}-encoded stream with Windows-style line endings into this DefaultContent
     * 
     * @param stream
     *            a stream of escaped key=value lines ending with an empty line
     * @param charsetName
     *            charset used for strings decoding, Cp1251 if null
     * @throws IOException if reading fails
     * @see #add(String, String)
     * @see #getValue(String)
     */
    public void parseFromWindowsStream(InputStream stream, String charsetName) throws IOException {
        byte[] buf = new byte[80];
        int idx = 0;
        int ch = 0;
        int nch;
        boolean eof = false;

        // A single '\r' before the first line is dropped, so a stream starting with "\r\n" yields
        // no entries.
        if ((ch = stream.read()) == '\r') {
            ch = stream.read();
        }

        while (ch != '\n' && ch >= 0) {
            idx = 0;
            while (ch != '\n' && ch >= 0) {
                if (ch == '\\') {
                    switch (ch = stream.read()) {
                        case '\\':
                            nch = stream.read();
                            ch = '\\';
                            break;
                        case 'n':
                            nch = stream.read();
                            ch = '\n';
                            break;
                        default:
                            nch = ch;
                            ch = '\\';
                    }
                }
                else {
                    nch = stream.read();
                    // Looks one byte past a '\r' to tell a "\r\n" line end, whose '\r' is dropped,
                    // from a lone '\r'.
                    if (nch == '\r') {
                        nch = stream.read();

                        // a '\r' not followed by '\n' belongs to the value
                        if (nch != '\n') {
                            eof = true;
                        }
                    }
                }

                if (idx >= buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, idx);
                    buf = newBuf;
                }
                buf[idx++] = (byte) ch;
                // The lone '\r' consumed by the look-ahead is stored right after ch, so "a\rb"
                // keeps all three bytes while nch carries the 'b'.
                if (eof) {
                    if (idx >= buf.length) {
                        byte[] newBuf = new byte[buf.length * 2];
                        System.arraycopy(buf, 0, newBuf, 0, idx);
                        buf = newBuf;
                    }
                    buf[idx++] = (byte) '\r';
                    eof = false;
                }

                ch = nch;
            }

            // After a line ends, a '\r' opening the next line is appended to the line just read
            // unless '\n' follows it; with "\r\n" ch becomes '\n', which ends parsing as an empty
            // line.
            if ((ch = stream.read()) == '\r' && (ch = stream.read()) != '\n') {
                if (idx >= buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, idx);
                    buf = newBuf;
                }
                buf[idx++] = (byte) '\r';
            }

            String instr;

            if (charsetName == null) {
                instr = new String(buf, 0, idx, "Cp1251");
            }
            else {
                instr = new String(buf, 0, idx, charsetName);
            }

            int pos = instr.indexOf('=');
            if (pos != -1) {
                add(instr.substring(0, pos), instr.substring(pos + 1));
            }
        }

        type = getValue("Content-Type");
    }


    /**
     * Any IOException, including UnsupportedEncodingException for a bad charset name, is swallowed
     * and null returned.
     */
    public static DefaultContent createFrom(InputStream is, String charsetName) {
        DefaultContent dfc = null;
        try {
            dfc = new DefaultContent(is, charsetName);
        }
        catch (IOException x) {
        }
        return dfc;
    }


    /**
     * Returns null; FixedContent and SimpleContent override it with a two-bytes-per-char encoding.
     */
    public byte[] getEncoded() {
        return null;
    }


    /**
     * Parses the key as a position and gives -1 only when it exceeds size(), so with three entries
     * "5" gives -1 and "1" gives 1; a non-numeric key throws NumberFormatException.
     */
    private int findIdx(String key) {
        int retVal;
        if ((retVal = Integer.parseInt(key)) > this.size()) {
            retVal = -1;
        }
        return retVal;
    }


    /**
     * Each template ID that parses as a number picks the entry at that position, so ID "0" gets
     * the first entry inserted; any IllegalArgumentException, which includes NumberFormatException
     * for non-numeric IDs, skips that ID.
     */
    public DocumentContent toDocumentContent(XmlElement docTemplXml, String charSet) {
        DocumentContent dc = new DocumentContent(docTemplXml, charSet);
        String[] ids = dc.getIDS();
        for (int i = 0; i < ids.length; i++) {
            try {
                int idx = findIdx(ids[i]);
                if (idx != -1) {
                    dc.setValueByIdx(ids[i], getValue(idx));
                }
            }
            catch (IllegalArgumentException x) {
            }
        }

        return dc;
    }


    public DocumentContent toDocumentContent2(XmlElement docTemplXml, String charSet) {
        DocumentContent dc = new DocumentContent(docTemplXml, charSet);
        dc.fromDefaultContent(this);
        return dc;
    }


    /**
     * The constructor puts Content-Type first with this type, then only String values are copied
     * through set, so other value types are dropped and the repeat counter starts at zero; the
     * result is a plain DefaultContent even for a subclass.
     */
    public DefaultContent copy() {
        DefaultContent retVal = new DefaultContent(type);
        String key;
        Object value;

        for (Enumeration enKeys = keys(); enKeys.hasMoreElements();) {
            key = (String) enKeys.nextElement();
            value = getFieldValue(key);

            if (value instanceof String) {
                retVal.set(key, (String) value);
            }
        }
        return retVal;
    }
}
