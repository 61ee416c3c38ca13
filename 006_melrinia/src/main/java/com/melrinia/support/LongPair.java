/*
 * Immutable holder for two long values, set once in the constructor.
 */
package com.melrinia.support;

/**
 * Простая пара long
 */
class LongPair {
    final long first;
    final long second;

    LongPair(final long firstValue, final long secondValue) {
        first = firstValue;
        second = secondValue;
    }
}
