/*
 * Mutable pair of ints, both zero at creation; reset sets both back to zero so an instance can be
 * reused.
 */
package com.melrinia.security.file.iit;

final class IntPair {
    private int first;
    private int second;

    final int getFirst() {
        return this.first;
    }

    final void setFirst(int first) {
        this.first = first;
    }

    final int getSecond() {
        return this.second;
    }

    final void setSecond(int second) {
        this.second = second;
    }

    final void reset() {
        this.first = 0;
        this.second = 0;
    }
}
