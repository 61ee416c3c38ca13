package com.melrinia.security.core;

/**
 * Supplies random bytes to fill a caller's buffer.
 */
public interface RandomSource {
    /**
     * Generates arbitrary random bytes
     *
     * @param out - bytes destination
     */
    public void nextBytes(byte[] out);
}
