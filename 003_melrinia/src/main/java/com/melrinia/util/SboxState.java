package com.melrinia.util;

/**
 * State shared by the delta filter's coders: the distance between the bytes taken as a pair and
 * a rolling history of the last 256 bytes.
 */
abstract class SboxState {
    static final int MIN_SIZE = 1;
    static final int MAX_SIZE = 256;

    /** The delta distance, 1 to 256. */
    final int size;
    final byte[] table = new byte[MAX_SIZE];
    int index = 0;

    SboxState(int size) {
        if (size < MIN_SIZE || size > MAX_SIZE)
            throw new IllegalArgumentException("Delta distance must be 1 to 256: " + size);
        this.size = size;
    }
}
