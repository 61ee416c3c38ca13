package com.melrinia.security.file.iit;

/**
 * Checks and text forms shared by the certificate classes.
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Throws NullPointerException when any of the values is null.
     */
    public static void validate(final Object... values) {
        for (Object value : values) {
            if (value == null) {
                throw new NullPointerException();
            }
        }
    }

    public static String toHex(final byte[] bytes) {
        if (bytes == null) {
            return " null";
        }
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            buffer.append(String.format("%02x", b));
        }
        return buffer.toString();
    }
}
