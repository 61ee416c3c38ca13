package com.melrinia.security.core;

/**
 * Implementations fill the entire array given; the blocking behaviour depends on the source.
 */
public interface RandomBytesFiller {
    /**
     * Fill array of bytes with random data
     *
     * @param bytes array to fill with random data.
     */
    void fillBytes(byte[] bytes);
}
