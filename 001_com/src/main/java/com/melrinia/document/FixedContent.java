/*
 * Keeps a fixed, ordered set of string fields that start empty, fills them from an escaped
 * key=value stream, and writes them out as text or as two bytes per char. The two-argument add
 * does nothing, so entries come from the constructor or from set, which parseFrom uses by key and
 * parseFrom0 by position. Positions given at construction are left out of toString, and getEncoded
 * encodes that same text.
 */
package com.melrinia.document;

import com.melrinia.service.DefaultContent;

import java.io.IOException;
import java.io.InputStream;

public class FixedContent extends DefaultContent {
    /**
     * Positions excluded from this instance's text and encoding.
     */
    private int[] excludeInd;


    public FixedContent(String type, String[] attrNames) {
        this(type, attrNames, null);
    }


    /**
     * Because add is overridden, the Content-Type entry the superclass constructor tries to add is
     * never stored; the keys are exactly attrNames, in array order, each with an empty value.
     */
    public FixedContent(String type, String[] attrNames, int[] excludeInd) {
        super(type);
        // A null list becomes an empty array so contains can scan it without a null check.
        if (excludeInd == null) {
            this.excludeInd = new int[0];
        }
        else {
            this.excludeInd = excludeInd;
        }

        for (int i = 0; i < attrNames.length; i++) {
            super.add(attrNames[i], "");
        }
    }


    final public void add(String k, String v) {
        // do nothing
    }


    /**
     * Same line and escape rules as DefaultContent.parseFrom, but set replaces a known key's value
     * in place and appends an unknown key; charsetName must not be null, since the String
     * constructor throws NullPointerException for it.
     */
    public void parseFrom(InputStream stream, String charsetName) throws IOException {
        byte[] buf = new byte[80];
        int idx = 0;
        int ch = stream.read();
        int nch;

        while (ch != '\n' && ch >= 0) {
            idx = 0;
            while (ch != '\n' && ch >= 0) {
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

                if (idx >= buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, idx);
                    buf = newBuf;
                }

                buf[idx++] = (byte) ch;
                ch = nch;
            }

            ch = stream.read();

            String instr = new String(buf, 0, idx, charsetName);

            int pos = instr.indexOf('=');
            if (pos != -1) {
                set(instr.substring(0, pos), instr.substring(pos + 1));
            }
        }

        // type is null unless a Content-Type entry exists after parsing.
        type = getValue("Content-Type");
    }


    /**
     * A Content-Type line sets type without being stored; every other key must be a decimal
     * position, so "1=x" replaces the second value. set ignores positions outside 0..size-1, and a
     * non-numeric key throws NumberFormatException with earlier lines already applied.
     */
    public void parseFrom0(InputStream stream, String charsetName) throws IOException {
        byte[] buf = new byte[80];
        int idx = 0;
        int ch = stream.read();
        int nch;

        while (ch != '\n' && ch >= 0) {
            idx = 0;
            while (ch != '\n' && ch >= 0) {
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

                if (idx >= buf.length) {
                    byte[] newBuf = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, idx);
                    buf = newBuf;
                }

                buf[idx++] = (byte) ch;
                ch = nch;
            }

            ch = stream.read();

            String instr = new String(buf, 0, idx, charsetName);

            int pos = instr.indexOf('=');
            if (pos != -1) {
                String key = instr.substring(0, pos);
                if (key.equals("Content-Type")) {
                    type = instr.substring(pos + 1);
                }
                else {
                    set(Integer.parseInt(instr.substring(0, pos)), instr.substring(pos + 1));
                }
            }
        }
    }


    /**
     * Walks entries by position so excludeInd can hide them: with attrNames {"a","b","c"} and
     * excludeInd {1} the text is "a=\nc=\n". Values are not escaped here.
     */
    final public String toString() {
        StringBuffer sbuf = new StringBuffer(256);

        int numKeys = getNumKeys();
        for (int i = 0; i < numKeys; i++) {
            if (getKey(i) != null && !contains(excludeInd, i)) {
                sbuf.append(getKey(i)).append('=').append((getValue(i) == null) ? "" : getValue(i)).append('\n');
            }
        }
        return sbuf.toString();
    }


    boolean contains(int[] set, int val) {
        for (int i = 0; i < set.length; i++) {
            if (val == set[i]) {
                return true;
            }
        }

        return false;
    }


    /**
     * High byte first, as UTF-16BE code units without a byte order mark: "A=" becomes 00 41 00 3D.
     */
    final public byte[] getEncoded() {
        char[] arr = toString().toCharArray();
        byte[] retVal = new byte[arr.length << 1];

        for (int i = 0; i < arr.length; i++) {
            retVal[i << 1] = (byte) ((arr[i] & 0xff00) >>> 8);
            retVal[(i << 1) + 1] = (byte) (arr[i] & 0xff);
        }

        return retVal;
    }
}
