package com.melrinia.support;

/**
 * Простая пара long
 */
class LongPair {
    /**
     * Both values are fixed at construction and cannot change.
     */
    final long first;
    final long second;

    LongPair(final long l1, final long l2) {
        first = l1;
        second = l2;
    }
}
