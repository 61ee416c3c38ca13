/*
 * Holds the string fields of a content as a map and moves them to and from a line form. In that
 * form each field is a key=value line with newlines and backslashes escaped, and an empty line
 * ends the block. Reading goes through loadSimple or load, which pass each parsed line to putField
 * and then copy the Content-Type field into type. Writing goes through writeTo. The class can also
 * fill DocumentContent templates from its entries by position.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

public class KeyValueContent extends ObjectContent implements Serializable {
    /**
     * Counts adds that replaced an existing value. For example, putField("A","1") then
     * putField("A","2") keep one entry and leave this at 1.
     */
    private int duplicates;

    protected KeyValueContent() {
    }

    /**
     * The type is also stored as the Content-Type field, so it is written out with the other
     * fields and read back into type by the loaders.
     */
    public KeyValueContent(String contentType) {
        type = contentType;
        putField("Content-Type", contentType);
    }

    /**
     * loadSimple fills the fields and sets type from the Content-Type line, if there is one.
     */
    public KeyValueContent(InputStream inputstream, String encoding) throws IOException {
        loadSimple(inputstream, encoding);
    }

    public void putField(String key, String value) {
        add(key, value, "String");
    }

    /**
     * valueType is ignored. A repeated key keeps only the last value, and the replacement is
     * counted in duplicates.
     */
    @Override
    public void add(String key, Object value, String valueType) {
        if (put(key, value) != null)
            duplicates++;
    }

    public void setField(String key, String value) {
        set(key, value, "String");
    }

    public void setField(int index, String value) {
        set(index, value, "String");
    }

    public String getString(String key) {
        return (String) getFieldValue(key);
    }

    public String getString(int index) {
        return (String) getFieldValue(index);
    }

    /**
     * Adds the count of replaced values to getNumKeys(), so it reflects every add made, not only
     * the distinct keys.
     */
    public int totalSize() {
        return getNumKeys() + duplicates;
    }

    /**
     * A negative index gives null. An index past the end is clamped to the last entry with a
     * warning, so index 5 on three entries returns the third value. On an empty content the clamp
     * gives -1, and the array access then throws. Positions follow the iteration order of
     * values().
     */
    @Override
    public Object getFieldValue(int index) {
        if (index < 0)
            return null;
        if (index >= size()) {
            System.out.println("[WARNING] DefaultContent. method getFieldValue. index >= size()");
            index = size() - 1;
        }
        return values().toArray()[index];
    }

    /**
     * Same clamping as getFieldValue, but with no check for negative indexes.
     */
    @Override
    public String getKey(int index) {
        if (index >= size()) {
            System.out.println("[WARNING] DefaultContent. method getKey. index >= size()");
            index = size() - 1;
        }
        return (String) keySet().toArray()[index];
    }

    /**
     * Defaults to Cp1251, the same charset the loaders use when their encoding is null.
     */
    public void writeTo(OutputStream outputstream)
            throws IOException {
        writeTo(outputstream, "Cp1251");
    }

    // Writes key=value lines, escaping newlines as \n and backslashes as \\; an empty line ends the block.
    public void writeTo(OutputStream outputstream, String encoding)
            throws IOException {
        String key;
        for (Iterator iterator = keySet().iterator(); iterator.hasNext(); ) {
            key = (String) iterator.next();
            // Null keys are skipped, and a null value is written as an empty string after the '='.
            if (key == null)
                continue;
            Object value = get(key);
            String line = key + "=" + (value != null ? value : "");
            byte bytes[];
            if (encoding == null)
                bytes = line.getBytes("Cp1251");
            else
                bytes = line.getBytes(encoding);
            // Escaping works on the encoded bytes. For example, the value "a", newline, "b" goes
            // out as a, backslash, n, b, so every field stays on one physical line.
            for (int i = 0; i < bytes.length; i++) {
                switch (bytes[i]) {
                    default:
                        outputstream.write(bytes[i]);
                        break;

                    case 10: // '\n'
                        outputstream.write(92);
                        outputstream.write(110);
                        break;

                    case 92: // '\\'
                        outputstream.write(92);
                        outputstream.write(92);
                        break;
                }
            }
            outputstream.write(10);
        }
        // This extra newline makes the empty line that loadSimple and load stop at, so several
        // blocks can follow each other in one stream.
        outputstream.write(10);
        outputstream.flush();
    }

    /**
     * position counts keys in iteration order, and it also advances for a skipped null key because
     * continue still runs the update step. Each line's name is names[position], or the position as
     * a decimal string when names is null or too short. The value is looked up by that name, not
     * by the iterated key. For example, names {"A"} with three keys writes A, 1 and 2 with
     * get("A"), get("1") and get("2").
     */
    public void writeTo(OutputStream outputstream, String encoding, String names[])
            throws IOException {
        int position = 0;
        String key;
        for (Iterator iterator = keySet().iterator(); iterator.hasNext(); position++) {
            key = (String) iterator.next();
            if (key == null)
                continue;
            String name = Integer.toString(position);
            if (names != null && names.length > position)
                name = names[position];
            Object value = get(name);
            String line = name + "=" + (value != null ? value : "");
            byte bytes[];
            if (encoding == null)
                bytes = line.getBytes("Cp1251");
            else
                bytes = line.getBytes(encoding);
            for (int j = 0; j < bytes.length; j++) {
                switch (bytes[j]) {
                    default:
                        outputstream.write(bytes[j]);
                        break;

                    case 10: // '\n'
                        outputstream.write(92);
                        outputstream.write(110);
                        break;

                    case 92: // '\\'
                        outputstream.write(92);
                        outputstream.write(92);
                        break;
                }
            }
            outputstream.write(10);
        }
        outputstream.write(10);
        outputstream.flush();
    }

    public void loadSimple(InputStream inputstream) throws IOException {
        loadSimple(inputstream, null);
    }

    // Reads escaped key=value lines until an empty line or the end of the stream.
    public void loadSimple(InputStream inputstream, String encoding)
            throws IOException {
        // Holds one unescaped line. It starts at 80 bytes and doubles whenever it is full.
        byte buffer[] = new byte[80];
        int current = inputstream.read();
        do {
            if (current == 10 || current < 0)
                break;
            int length = 0;
            while (current != 10 && current >= 0) {
                boolean flag = false;
                int next;
                // A backslash followed by n becomes a newline byte, and a doubled backslash
                // becomes one backslash. With any other following byte the backslash is kept, and
                // that byte is handled as the next ordinary byte.
                if (current == 92) {
                    switch (next = inputstream.read()) {
                        default:
                            current = 92;
                            break;

                        case 110: // 'n'
                            current = 10;
                            next = inputstream.read();
                            break;

                        case 92: // '\\'
                            current = 92;
                            next = inputstream.read();
                            break;
                    }
                } else {
                    next = inputstream.read();
                }
                if (length >= buffer.length) {
                    byte grown[] = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                buffer[length++] = (byte) current;
                current = next;
            }
            // The newline that ended the loop is already consumed; this reads the first byte of
            // the next line, which is a newline or -1 when the block ends.
            current = inputstream.read();
            String line;
            if (encoding == null)
                line = new String(buffer, 0, length, "Cp1251");
            else
                line = new String(buffer, 0, length, encoding);
            // The split is at the first '=', so values may contain '=': "A=b=c" gives key A and
            // value "b=c". Lines with no '=' are dropped.
            int separator = line.indexOf('=');
            if (separator == -1)
                continue;
            putField(line.substring(0, separator), line.substring(separator + 1));
        } while (true);
        // The content type is taken from the parsed fields, so a block with no Content-Type line
        // gives whatever getString returns for a missing key.
        type = getString("Content-Type");
    }

    public void readFrom(InputStream inputstream, String encoding)
            throws IOException {
        load(inputstream, encoding);
    }

    // Like loadSimple, but also accepts CRLF line ends and keeps a lone CR inside a value.
    public void load(InputStream inputstream, String encoding)
            throws IOException {
        byte buffer[] = new byte[80];
        int pendingCr = 0;
        int current = inputstream.read();
        int length;
        // A CR at the very start of the stream is skipped, so a block that begins with CR LF ends
        // at once.
        if (current == 13)
            current = inputstream.read();
        do {
            if (current == 10 || current < 0)
                break;
            length = 0;
            while (current != 10 && current >= 0) {
                boolean flag = false;
                int next;
                if (current == 92) {
                    switch (next = inputstream.read()) {
                        default:
                            current = 92;
                            break;

                        case 110: // 'n'
                            current = 10;
                            next = inputstream.read();
                            break;

                        case 92: // '\\'
                            current = 92;
                            next = inputstream.read();
                            break;
                    }
                } else {
                    next = inputstream.read();
                    // A CR followed by LF is read as a plain line end. A CR followed by any other
                    // byte is stored as pendingCr and appended right after the current byte, and
                    // the byte after the CR becomes the next one handled.
                    if (next == 13) {
                        next = inputstream.read();
                        if (next != 10)
                            pendingCr = 13;
                    }
                }
                if (length >= buffer.length) {
                    byte grown[] = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                buffer[length++] = (byte) current;
                if (pendingCr != 0) {
                    buffer[length++] = (byte) pendingCr;
                    pendingCr = 0;
                }
                current = next;
            }
            current = inputstream.read();
            // A CR that opens the following line is consumed. If LF comes next, it forms the CR LF
            // empty line that ends the block. Otherwise the CR is appended to the line just read,
            // and the byte after it starts the next line.
            if (current == 13) {
                current = inputstream.read();
                if (current != 10) {
                    if (length >= buffer.length) {
                        byte grown[] = new byte[buffer.length * 2];
                        System.arraycopy(buffer, 0, grown, 0, length);
                        buffer = grown;
                    }
                    buffer[length++] = 13;
                }
            }
            String line;
            if (encoding == null)
                line = new String(buffer, 0, length, "Cp1251");
            else
                line = new String(buffer, 0, length, encoding);
            int separator = line.indexOf('=');
            if (separator == -1)
                continue;
            putField(line.substring(0, separator), line.substring(separator + 1));
        } while (true);
        type = getString("Content-Type");
    }

    /**
     * Returns null when reading throws an IOException, so callers must check the result.
     */
    public static KeyValueContent fromStream(InputStream inputstream, String encoding) {
        KeyValueContent keyvaluecontent = null;
        try {
            keyvaluecontent = new KeyValueContent(inputstream, encoding);
        } catch (IOException ioexception) {

        }
        return keyvaluecontent;
    }

    @Override
    public byte[] getEncoded() {
        // This content has no encoded byte form; the method always returns null.
        return null;
    }

    /**
     * Non-numeric text throws NumberFormatException, which fillTemplate catches as an
     * IllegalArgumentException. Values above size() give -1, which is the skip marker. A value
     * equal to size() is kept, so getString clamps it: with three entries, "3" gets the third
     * value and "4" is skipped.
     */
    private int parseIndex(String text) {
        int i = Integer.parseInt(text);
        if (i > size())
            return -1;
        else
            return i;
    }

    public DocumentContent fillTemplate(XmlElement desc, String encoding) {
        DocumentContent documentcontent = new DocumentContent(desc, encoding);
        String ids[] = documentcontent.getIDS();
        // Template fields whose names are numbers are filled from the entry at the position the
        // name gives. Fields with other names are skipped quietly.
        for (int i = 0; i < ids.length; i++)
            try {
                // A name of "-1" is also skipped, because it equals the skip marker, while other
                // negative numbers reach getString and get null.
                int idx = parseIndex(ids[i]);
                if (idx != -1)
                    documentcontent.setValueByIdx(ids[i], getString(idx));
            } catch (IllegalArgumentException illegalargumentexception) {

            }

        return documentcontent;
    }

    public DocumentContent createTemplate(XmlElement desc, String encoding) {
        DocumentContent documentcontent = new DocumentContent(desc, encoding);
        documentcontent.fromDefaultContent(this);
        return documentcontent;
    }

    /**
     * Builds a new content of the same type, so its Content-Type field comes from the constructor.
     * Only String values are copied, through setField, and values of any other type are left out.
     */
    public KeyValueContent copy() {
        KeyValueContent keyvaluecontent = new KeyValueContent(type);
        for (Enumeration enumeration = keys(); enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            Object value = getFieldValue(key);
            if (value instanceof String)
                keyvaluecontent.setField(key, (String) value);
        }

        return keyvaluecontent;
    }
}
