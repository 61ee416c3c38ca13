/*
 * Wraps an input stream and keeps a running count of the bytes read or skipped through it, which
 * getCount reports. mark saves the count, and reset restores it along with the stream, so the
 * count follows the stream position after a rewind. resetCount zeroes both the count and the saved
 * mark.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that counts the bytes read.
 */
public class CountingInputStream2 extends InputStream {
    private int count;

    private int markedCount;

    private final InputStream in;

    private static final boolean DEBUG = false;

    public CountingInputStream2(InputStream input) {
        this.in = input;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void mark(int readlimit) {
        in.mark(readlimit);
        markedCount = count;
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }

    @Override
    public int read() throws IOException {
        int found = in.read();
        // End of stream (-1) adds nothing to the count.
        if (found != -1) {
            count++;
        }
        return found;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int found = in.read(b);
        if (found != -1) {
            count += found;
        }
        return found;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int found = in.read(b, off, len);
        if (found != -1) {
            count += found;
        }
        return found;
    }

    @Override
    public void reset() throws IOException {
        in.reset();
        // Rewinds the count to the value saved by mark; if mark was never called, or resetCount
        // ran after it, the count goes back to 0.
        count = markedCount;
    }

    @Override
    public long skip(long toskip) throws IOException {
        long skipped = in.skip(toskip);
        count = (int) (count + skipped);
        return skipped;
    }

    public int getCount() {
        return count;
    }

    public void resetCount() {
        count = 0;
        markedCount = 0;
    }
}
