/*
 * Reads an array's bytes in order as unsigned values from 0 to 255.
 */
package com.melrinia.core;

class ByteReader {

    byte[] data;
    long position;
    int limit;

    public ByteReader(byte[] data) {
        this.data = data;
        position = 0;
        limit = data.length - 1;
    }

    public int readUnsignedByte() {
        // limit is the last valid index, so an empty array has limit -1 and every read returns -1.
        if (position > limit) {
            return -1;
        }
        return data[(int) position++] & 0xff;
    }

    public void setPosition(long pos) {
        position = pos;
    }

    public long getPosition() {
        return position;
    }

} // ByteReader
