/*
 * Reads an in-memory byte array one unsigned byte at a time, from a position that callers can move
 * with setPosition.
 */
package com.melrinia.util;

class ByteReader {
    byte[] data = null;
    long position;
    int limit;
    public ByteReader(byte[] data_) {
        data = data_;
        position = 0;
        limit = data_.length - 1;
    }
    /**
     * Returns 0..255, or -1 past the last index; a 3-byte array has limit 2, so the fourth read
     * gives -1.
     */
    public int read() {
        if (position>limit) return -1;
        else return (data[(int)position++] & 0xff);
    }
    public void setPosition(long position_) {
        position = position_;
    }
    public long getPosition() {
        return position;
    }
}
