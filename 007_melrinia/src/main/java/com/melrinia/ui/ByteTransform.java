package com.melrinia.ui;

/**
 * Трансформация массива байт.
 */
public interface ByteTransform {
    /**
     * Returns the transformed bytes for the given buffer.
     */
    byte[] transform(byte[] buffer);
}
