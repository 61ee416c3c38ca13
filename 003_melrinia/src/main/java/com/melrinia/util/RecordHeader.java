package com.melrinia.util;

/**
 * The 11-byte header of a record in a schema store: the 8-byte object id (0 for a deleted
 * record), then the 3-byte length of the encoded object, both big-endian.
 */
final class RecordHeader {

    private RecordHeader() {
    }

    static long getId(byte[] header) {
        long id = 0;
        for (int i = 0; i < 8; i++)
            id = (id << 8) | (header[i] & 0xff);
        return id;
    }

    static int getLength(byte[] header) {
        return ((header[8] & 0xff) << 16) | ((header[9] & 0xff) << 8) | (header[10] & 0xff);
    }

    static void putId(long id, byte[] header) {
        for (int i = 7; i >= 0; i--) {
            header[i] = (byte) id;
            id >>>= 8;
        }
    }
}
