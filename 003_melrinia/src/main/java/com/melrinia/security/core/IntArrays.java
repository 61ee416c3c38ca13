package com.melrinia.security.core;

public final class IntArrays {

    private IntArrays() {
    }

    /**
     * The key bytes a store keeps little-endian, in big-endian order (a reversed copy): the form
     * the registration forms show as the public key.
     */
    public static byte[] normalize(final byte[] value) {
        final byte[] result = new byte[value.length];
        for (int i = 0; i < value.length; i++)
            result[i] = value[value.length - 1 - i];
        return result;
    }
}
