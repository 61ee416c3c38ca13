/*
 * Declares operations to write bytes, read them back, flush, and query size and remaining count.
 */
package com.melrinia.ui;

public interface ByteStorage {

    void flush();

    void write(byte[] buf, int off, int len);

    byte[] readBytes();

    void readInto(byte[] buf, int off);

    int size();

    int remaining();
}
