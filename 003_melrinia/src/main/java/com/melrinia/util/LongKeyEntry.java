/*
 * Pairs a long key with an object value; toString prints the key in hex, so 255 shows as ff.
 */
package com.melrinia.util;

class LongKeyEntry {
    long key;
    Object value;

    LongKeyEntry(long key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "(Key: " + Long.toHexString(key) + ", value: " + value + ")";
    }
}
