package com.melrinia.security.token.melrinia.integra;

/**
 * Byte helpers of the card session: joining command parts and reading a value out of a
 * simple TLV list (one-byte tags, lengths in short or 81/82 long form).
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, result, offset, parts[i].length);
            offset += parts[i].length;
        }
        return result;
    }

    /**
     * The value of the first TLV with this tag in data; empty when there is none.
     */
    static byte[] getTlvValue(byte[] data, byte tag) {
        int i = 0;
        while (i + 1 < data.length) {
            byte t = data[i++];
            int length = data[i++] & 0xFF;
            if (length == 0x81 && i < data.length) {
                length = data[i++] & 0xFF;
            } else if (length == 0x82 && i + 1 < data.length) {
                length = (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF);
                i += 2;
            }
            if (i + length > data.length) {
                break;
            }
            if (t == tag) {
                byte[] value = new byte[length];
                System.arraycopy(data, i, value, 0, length);
                return value;
            }
            i += length;
        }
        return new byte[0];
    }
}
