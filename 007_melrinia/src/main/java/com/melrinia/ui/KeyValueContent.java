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

/**
 * A map of string fields with a line-based text form; putting a key that already exists replaces
 * the value and is counted as a duplicate.
 */
public class KeyValueContent extends ObjectContent implements Serializable {
    private int duplicates;

    protected KeyValueContent() {
    }

    public KeyValueContent(String s) {
        type = s;
        putField("Content-Type", s);
    }

    public KeyValueContent(InputStream inputstream, String s) throws IOException {
        loadSimple(inputstream, s);
    }

    public void putField(String s, String s1) {
        add(s, s1, "String");
    }

    @Override
    public void add(String s, Object obj, String s1) {
        // put returns the old value, so a non-null result means the key was already there; its
        // value is overwritten.
        if (put(s, obj) != null)
            duplicates++;
    }

    public void setField(String s, String s1) {
        set(s, s1, "String");
    }

    public void setField(int i, String s) {
        set(i, s, "String");
    }

    public String getString(String s) {
        return (String) getFieldValue(s);
    }

    public String getString(int i) {
        return (String) getFieldValue(i);
    }

    public int totalSize() {
        // Counts every put, not only distinct keys; for example, three puts with one key repeated
        // give 2 fields plus 1 duplicate, so 3.
        return getNumKeys() + duplicates;
    }

    @Override
    public Object getFieldValue(int i) {
        if (i < 0)
            return null;
        // An index past the end is clamped to the last entry with a warning instead of throwing;
        // on an empty map this still fails.
        if (i >= size()) {
            System.out.println("[WARNING] DefaultContent. method getFieldValue. index >= size()");
            i = size() - 1;
        }
        // Index order follows the map's iteration order.
        return values().toArray()[i];
    }

    @Override
    public String getKey(int i) {
        if (i >= size()) {
            System.out.println("[WARNING] DefaultContent. method getKey. index >= size()");
            i = size() - 1;
        }
        return (String) keySet().toArray()[i];
    }

    public void writeTo(OutputStream outputstream)
            throws IOException {
        writeTo(outputstream, "Cp1251");
    }

    // Writes key=value lines, escaping newlines as \n and backslashes as \\; an empty line ends the block.
    public void writeTo(OutputStream outputstream, String s)
            throws IOException {
        String s1;
        for (Iterator iterator = keySet().iterator(); iterator.hasNext(); ) {
            s1 = (String) iterator.next();
            if (s1 == null)
                continue;
            Object obj = get(s1);
            // Escaping is done on the encoded bytes: byte 10 becomes backslash n and byte 92
            // becomes two backslashes, so a value cannot break the line format. A null value is
            // written as an empty string.
            String s2 = s1 + "=" + (obj != null ? obj : "");
            byte abyte0[];
            if (s == null)
                abyte0 = s2.getBytes("Cp1251");
            else
                abyte0 = s2.getBytes(s);
            for (int i = 0; i < abyte0.length; i++) {
                switch (abyte0[i]) {
                    default:
                        outputstream.write(abyte0[i]);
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
            // Each entry ends with LF; the extra LF after the loop writes the empty line that
            // loadSimple and load stop at.
            outputstream.write(10);
        }
        outputstream.write(10);
        outputstream.flush();
    }

    /**
     * The key text is the caller's name for the position, or the position number when no name is
     * given, and the value is looked up by that key. It is not looked up by the map's own key.
     */
    public void writeTo(OutputStream outputstream, String s, String as[])
            throws IOException {
        int i = 0;
        String s1;
        for (Iterator iterator = keySet().iterator(); iterator.hasNext(); i++) {
            s1 = (String) iterator.next();
            if (s1 == null)
                continue;
            String s3 = Integer.toString(i);
            if (as != null && as.length > i)
                s3 = as[i];
            Object obj = get(s3);
            String s2 = s3 + "=" + (obj != null ? obj : "");
            byte abyte0[];
            if (s == null)
                abyte0 = s2.getBytes("Cp1251");
            else
                abyte0 = s2.getBytes(s);
            for (int j = 0; j < abyte0.length; j++) {
                switch (abyte0[j]) {
                    default:
                        outputstream.write(abyte0[j]);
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
    public void loadSimple(InputStream inputstream, String s)
            throws IOException {
        // The buffer starts at 80 bytes and doubles whenever a line is longer.
        byte abyte0[] = new byte[80];
        int i = inputstream.read();
        do {
            if (i == 10 || i < 0)
                break;
            int j = 0;
            while (i != 10 && i >= 0) {
                boolean flag = false;
                int k;
                // A backslash followed by anything other than n or a backslash is kept as a plain
                // backslash, and the next byte is then read as normal.
                if (i == 92) {
                    switch (k = inputstream.read()) {
                        default:
                            i = 92;
                            break;

                        case 110: // 'n'
                            i = 10;
                            k = inputstream.read();
                            break;

                        case 92: // '\\'
                            i = 92;
                            k = inputstream.read();
                            break;
                    }
                } else {
                    k = inputstream.read();
                }
                if (j >= abyte0.length) {
                    byte abyte1[] = new byte[abyte0.length * 2];
                    System.arraycopy(abyte0, 0, abyte1, 0, j);
                    abyte0 = abyte1;
                }
                abyte0[j++] = (byte) i;
                i = k;
            }
            // Reads ahead past the LF to the first byte of the next line; an LF here means an
            // empty line and ends the loop.
            i = inputstream.read();
            String s1;
            if (s == null)
                s1 = new String(abyte0, 0, j, "Cp1251");
            else
                s1 = new String(abyte0, 0, j, s);
            int l = s1.indexOf('=');
            // A line without '=' is skipped. Only the first '=' splits, so values can contain '='.
            if (l == -1)
                continue;
            putField(s1.substring(0, l), s1.substring(l + 1));
        } while (true);
        // Content-Type is taken from the fields that were read, and is null if it is missing.
        type = getString("Content-Type");
    }

    public void readFrom(InputStream inputstream, String s)
            throws IOException {
        load(inputstream, s);
    }

    // Like loadSimple, but also accepts CRLF line ends and keeps a lone CR inside a value.
    public void load(InputStream inputstream, String s)
            throws IOException {
        byte abyte0[] = new byte[80];
        int k = 0;
        int i = inputstream.read();
        int j;
        // A CR at the very start is skipped, so a block opened by CRLF is read as an empty line
        // and stops reading.
        if (i == 13)
            i = inputstream.read();
        do {
            if (i == 10 || i < 0)
                break;
            j = 0;
            while (i != 10 && i >= 0) {
                boolean flag = false;
                int l;
                if (i == 92) {
                    switch (l = inputstream.read()) {
                        default:
                            i = 92;
                            break;

                        case 110: // 'n'
                            i = 10;
                            l = inputstream.read();
                            break;

                        case 92: // '\\'
                            i = 92;
                            l = inputstream.read();
                            break;
                    }
                } else {
                    l = inputstream.read();
                    // A CR followed by LF is treated as the line end. A CR followed by anything
                    // else is kept by writing it after the current byte.
                    if (l == 13) {
                        l = inputstream.read();
                        if (l != 10)
                            k = 13;
                    }
                }
                if (j >= abyte0.length) {
                    byte abyte1[] = new byte[abyte0.length * 2];
                    System.arraycopy(abyte0, 0, abyte1, 0, j);
                    abyte0 = abyte1;
                }
                abyte0[j++] = (byte) i;
                if (k != 0) {
                    abyte0[j++] = (byte) k;
                    k = 0;
                }
                i = l;
            }
            i = inputstream.read();
            // A CR right after a line break is dropped when LF follows it; otherwise it is kept at
            // the end of the current line's text.
            if (i == 13) {
                i = inputstream.read();
                if (i != 10) {
                    if (j >= abyte0.length) {
                        byte abyte2[] = new byte[abyte0.length * 2];
                        System.arraycopy(abyte0, 0, abyte2, 0, j);
                        abyte0 = abyte2;
                    }
                    abyte0[j++] = 13;
                }
            }
            String s1;
            if (s == null)
                s1 = new String(abyte0, 0, j, "Cp1251");
            else
                s1 = new String(abyte0, 0, j, s);
            int i1 = s1.indexOf('=');
            if (i1 == -1)
                continue;
            putField(s1.substring(0, i1), s1.substring(i1 + 1));
        } while (true);
        type = getString("Content-Type");
    }

    /**
     * Returns null when reading fails, and any fields read before the error are lost.
     */
    public static KeyValueContent fromStream(InputStream inputstream, String s) {
        KeyValueContent keyvaluecontent = null;
        try {
            keyvaluecontent = new KeyValueContent(inputstream, s);
        } catch (IOException ioexception) {

        }
        return keyvaluecontent;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * An index equal to size() is still accepted; only a larger one returns -1. A non-number
     * throws NumberFormatException, which the IllegalArgumentException catch in fillTemplate
     * handles.
     */
    private int parseIndex(String s) {
        int i = Integer.parseInt(s);
        if (i > size())
            return -1;
        else
            return i;
    }

    public DocumentContent fillTemplate(XmlElement xmlelement3, String s) {
        DocumentContent documentcontent = new DocumentContent(xmlelement3, s);
        String as[] = documentcontent.getIDS();
        // Template fields whose names are numbers are filled from the entry at the position the
        // name gives. Fields with other names are skipped quietly.
        for (int i = 0; i < as.length; i++)
            try {
                int idx = parseIndex(as[i]);
                if (idx != -1)
                    documentcontent.setValueByIdx(as[i], getString(idx));
            } catch (IllegalArgumentException illegalargumentexception) {

            }

        return documentcontent;
    }

    public DocumentContent createTemplate(XmlElement xmlelement3, String s) {
        DocumentContent documentcontent = new DocumentContent(xmlelement3, s);
        documentcontent.fromDefaultContent(this);
        return documentcontent;
    }

    public KeyValueContent copy() {
        KeyValueContent keyvaluecontent = new KeyValueContent(type);
        for (Enumeration enumeration = keys(); enumeration.hasMoreElements(); ) {
            String s = (String) enumeration.nextElement();
            Object obj = getFieldValue(s);
            // Only String values are copied; entries of other types are left out of the copy.
            if (obj instanceof String)
                keyvaluecontent.setField(s, (String) obj);
        }

        return keyvaluecontent;
    }
}
