package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the number of bytes written to the wrapped output stream.
 */
class CountingOutputStream extends FinishableOutputStream {

    
    private final OutputStream out;
    private long count = 0;

    /**
     * Creates a new output stream to wrap the given output stream
     */
    public CountingOutputStream(OutputStream out) {
        this.out = out;
    }
    
    @Override
    public void write(int b) throws IOException {
        // The byte is written before it is counted, so a write that throws adds nothing.
        out.write(b);
        // If the total ever overflows to a negative value, it stops changing from then on.
        if (this.count >= 0)
            count++;
    }
    
    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        if (this.count >= 0)
            count += len;
    }
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing also closes the wrapped stream.
        out.close();
    }
    
    /**
     * Gets the number of bytes written.
     */
    public long getCount() {
        return count;
    }
    
}
