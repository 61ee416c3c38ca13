package com.melrinia.util;

/**
 * A run of count pages starting at page start; the runs of one stream are chained by next.
 */
final class ExtentEntry {
    int start;
    int count;
    ExtentEntry next;

    ExtentEntry(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
