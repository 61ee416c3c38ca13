package com.melrinia.ui;

/**
 * Интерфейс генератора случайнай числоввых последовательностей.
 */
public interface RandomFiller {
    /**
     * Fills the whole buffer with generated bytes.
     */
    void fill(byte[] buf);
}
