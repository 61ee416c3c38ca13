/*
 * Immutable holder of two long values; the constructor takes low before high.
 */
package com.melrinia.util;

class LongPair {
    final long high;
    final long low;

    LongPair(final long low, final long high) {
        this.low = low;
        this.high = high;
    }
}
