package com.melrinia.util;

import java.io.InputStream;

/**
 * An InputStream that counts the number of bytes read.
 */
public abstract class CountingInputStream3
        extends InputStream
{
    /** The count of bytes that have passed. */
    private long count = 0;

    /**
     * Increments the counter of the number of bytes that have passed.
     *
     * @param newCount The quantity to increment by
     */
    protected void addCount(int newCount) {
    	// Widened to long so both overloads share one counter.
    	addCount((long) newCount);
    }

    protected void addCount(long newCount) {
        // -1 is ignored, so a read result at end of stream can be passed straight in.
        if (newCount != -1) {
            count += newCount;
        }
    }

    protected void subtractCount(long oldCount) {
    	count -= oldCount;
    }

    /**
     * Returns the current number of bytes read.
     *
     * @return The number of bytes found
     */
    public int getCount() {
        // Truncates to int and wraps past 2147483647 bytes; use getCountLong for large streams.
        return (int) count;
    }

    public long getCountLong() {
        return count;
    }
}
