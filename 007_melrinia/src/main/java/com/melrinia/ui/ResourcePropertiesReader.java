/*
 * Holds a fixed set of text fields, given as keys at construction, and reads or writes them in a
 * line-based key=value form. putField is disabled, so the two loaders fill fields through
 * setField. They read lines until an empty line or the end of the stream and accept backslash
 * escapes for backslash and newline. toString writes every field except the excluded indexes, and
 * toBytes turns that text into two bytes per char.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;

public class ResourcePropertiesReader extends KeyValueContent {

    public ResourcePropertiesReader(String contentType, String[] keys) {
        this(contentType, keys, null);
    }


    /**
     * This field belongs to each instance. It is set by the constructor, and toString uses it.
     */
    private int[] excludedIndexes = null;

    public ResourcePropertiesReader(String contentType, String[] keys, int[] iExcludedIndexes) {
        super(contentType);

        // Null becomes an empty array, so containsIndex can loop without a null check.
        if (iExcludedIndexes == null) {
            this.excludedIndexes = new int[0];
        } else {
            this.excludedIndexes = iExcludedIndexes;
        }

        // super.putField bypasses the no-op override to create each key with an empty value.
        for (int i = 0; i < keys.length; i++) {
            super.putField(keys[i], "");
        }
    }

    /**
     * A final no-op, so neither callers nor subclasses can add fields after construction.
     */
    @Override
    public final void putField(String key, String value) {
    }

    @Override
    public void loadSimple(InputStream in, String encoding) throws IOException {
        int key = -1;
        int value;
        byte[] buffer = new byte[80];

        value = in.read();

        // value holds the first byte of the current line. A line that starts with a newline, that
        // is an empty line, or the end of the stream stops loading.
        while (value != '\n' && value >= 0) {

            key = value;
            int length = 0;

            while (key != '\n' && key >= 0) {
                int next;
                // A backslash followed by another backslash or by n yields one backslash or
                // newline byte, and the byte after the pair is read ahead as next.
                if (key == '\\') {
                    int escaped = in.read();
                    switch (escaped) {
                        case '\\' :
                            key = '\\';
                            next = in.read();
                            break;
                        case 'n' :
                            key = '\n';
                            next = in.read();
                            break;
                        default :
                            // not an escape: keep the backslash and reuse the character already read
                            key = '\\';
                            next = escaped;
                            break;
                    }
                } else {
                    next = in.read();
                }

                // The buffer doubles when full: 80, then 160, then 320 bytes.
                if (length >= buffer.length) {
                    byte[] newBuffer = new byte[2 * buffer.length];
                    System.arraycopy(buffer, 0, newBuffer, 0, length);
                    buffer = newBuffer;
                }

                buffer[length++] = (byte) key;
                key = next;
            }

            // The next line's first byte is read before this entry is decoded, so the continue
            // below still moves forward.
            value = in.read();

            String entry = new String(buffer, 0, length, encoding);

            // The split is at the first '=', so a=b=c gives key a and value b=c; a line without
            // '=' is skipped.
            int index = entry.indexOf('=');

            if (index == -1) {
                continue;
            }

            String iKey = entry.substring(0, index);
            String iValue = entry.substring(index + 1);

            setField(iKey, iValue);

        }
        // type is refreshed from the Content-Type field after all lines are read.
        type = getString("Content-Type");
        return;
    }

    /**
     * Uses the same line format as loadSimple, but keys are field indexes parsed with
     * Integer.parseInt, which throws NumberFormatException for any other key. A Content-Type line
     * sets type directly instead of a field.
     */
    public void loadIndexed(InputStream in, String encoding) throws IOException {
        int key = -1;
        int value;
        byte[] buffer = new byte[80];

        value = in.read();

        while (value != '\n' && value >= 0) {

            key = value;
            int length = 0;

            while (key != '\n' && key >= 0) {
                int next;
                if (key == '\\') {
                    int escaped = in.read();
                    switch (escaped) {
                        case '\\' :
                            key = '\\';
                            next = in.read();
                            break;
                        case 'n' :
                            key = '\n';
                            next = in.read();
                            break;
                        default :
                            // not an escape: keep the backslash and reuse the character already read
                            key = '\\';
                            next = escaped;
                            break;
                    }
                } else {
                    next = in.read();
                }

                if (length >= buffer.length) {
                    byte[] newBuffer = new byte[2 * buffer.length];
                    System.arraycopy(buffer, 0, newBuffer, 0, length);
                    buffer = newBuffer;
                }

                buffer[length++] = (byte) key;
                key = next;
            }

            value = in.read();

            String entry = new String(buffer, 0, length, encoding);

            int index = entry.indexOf('=');

            if (index == -1) {
                continue;
            }

            String iKey = entry.substring(0, index);
            String iValue = entry.substring(index + 1);
            if (iKey.equals("Content-Type")) {
                type = entry.substring(index + 1);
            } else {
                setField(Integer.parseInt(iKey), iValue);
            }

        }
        return;
    }





    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer(256);

        for (int i = 0, count = size(); i < count; i++) {
            // Fields with a null key or an excluded index are skipped. A null value is written as
            // an empty string, giving one key=value line per field.
            if ((getKey(i) != null) && !containsIndex(excludedIndexes, i)) {
                sb.append(getKey(i)).append('=').append(getString(i) == null ? "" : getString(i)).append('\n');
            }
        }
        return sb.toString();
    }


    /**
     * A linear scan that returns true if val appears anywhere in indexes.
     */
    boolean containsIndex(int[] indexes, int val) {
        for (int a = 0; a < indexes.length; a++ ) {
            if (val == indexes[a]) {
                return true;
            }
        }
        return false;
    }

    public final byte[] toBytes() {
        char[] chars = toString().toCharArray();
        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00, 0x41, so the
        // array is twice the char count.
        byte[] bytes = new byte[chars.length << 1];
        for (int i = 0; i < chars.length; i++) {
            bytes[(i << 1)] = (byte) ((chars[i] & 0xFF00) >>> 8);
            bytes[(i << 1) + 1] = (byte) (chars[i] & 0xFF);
        }
        return bytes;
    }
}
