package com.melrinia.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sliding window buffer for LZ decompression.
 *
 * The buffer holds the most recently decoded bytes so that earlier data
 * can be copied again by distance.
 */
public final class SlidingWindow {
    
    private final byte[] window;
    private int readPos = 0;
    private int writePos = 0;
    private int filled = 0;
    private int limit = 0;
    private int pendingLength = 0;
    private int lastDistance = 0;
    
    /**
     * Creates a new sliding window.
     *
     * If a preset dictionary is given, its last bytes fill the buffer as if
     * they had already been decoded.
     *
     * @param   size            history buffer size
     *
     * @param   presetDict      preset dictionary, or <code>null</code> if
     *                          no preset dictionary is used
     */
    public SlidingWindow(int size, byte[] presetDict) {
        window = new byte[size];
        if (presetDict != null) {
            // Only the last size bytes of the dictionary are kept. Example: size 4 with a 6-byte
            // dictionary copies bytes 2..5 into slots 0..3, and writing resumes at 4.
            writePos = Math.min(presetDict.length, size);
            filled = writePos;
            readPos = writePos;
            System.arraycopy(presetDict, presetDict.length - writePos,
                    window, 0, writePos);
        }
    }
    
    public void reset() {
        readPos = 0;
        writePos = 0;
        filled = 0;
        limit = 0;
        
        // After reset, getHistoryByte(0) wraps to this last slot, so it reads 0 and not a byte
        // left from before the reset.
        window[window.length - 1] = 0x00;
    }
    
    /**
     * Sets the maximum position where pending bytes (those for {@link #flushPending})
     * can be written
     */
    public void setLimit(int outSizeLeft) {
        // The limit never passes the buffer end. Example: length 100, writePos 90 gives limit 100
        // for outSizeLeft 20 and limit 95 for outSizeLeft 5.
        if (this.window.length - writePos <= outSizeLeft)
            this.limit = this.window.length;
        else
            this.limit = writePos + outSizeLeft;
    }
    
    /**
     * Tells if there is space left in the buffer
     */
    public boolean hasSpace() {
        return writePos < limit;
    }
    
    /**
     * Tells whether there are pending bytes to be copied by {@link #flushPending}.
     */
    public boolean hasPending() {
        return pendingLength > 0;
    }
    
    /**
     * Retrieves the current write position
     */
    public int getWritePos() {
        return writePos;
    }
    
    /**
     * Gets a byte from the history buffer.
     *
     * @param   distance        how far back in the history to get
     *                          the byte; distances at or beyond the
     *                          write position wrap around the end of
     *                          the buffer
     *
     * @return  the requested byte
     */
    public int getHistoryByte(int distance) {
        // Example: length 8, writePos 2, distance 3 gives -2, which wraps to slot 6.
        int pos = writePos - distance - 1;
        if (distance >= writePos)
            pos += this.window.length;
        
        return this.window[pos] & 0xFF;
    }
    
    /**
     * Puts a byte into the history buffer with the smallest distance (0).
     */
    public void putByte(byte b) {
        this.window[this.writePos++] = b;
        
        if (this.filled < this.writePos)
            this.filled = this.writePos;
    }
    
    /**
     * Copies bytes from the history buffer to the current write position
     *
     * @param   distance        how far back in the history to start
     *                          copying; the maximum value is the number
     *                          of filled bytes - 1
     *
     * @param   length          number of bytes to be copied; bytes that
     *                          do not fit below the limit stay pending
     */
    public void copyMatch(int distance, int length)
            throws LzmaException {
        // filled counts every slot ever written, so any distance below it, wrapped or not, reads
        // decoded data.
        if (distance < 0 || distance >= this.filled)
            throw new LzmaException();
        
        // The loop below always copies at least one byte, so this expects hasSpace() to be true.
        int lengthToCopy = Math.min(this.limit - this.writePos, length);
        // Whatever does not fit below the limit is kept, with its distance, for flushPending.
        this.pendingLength = length - lengthToCopy;
        this.lastDistance = distance;
        int pos = this.writePos - distance - 1;
        if (distance >= writePos)
            pos += this.window.length;
        
        do {
            this.window[this.writePos++] = this.window[pos++];
            // The source may overlap the bytes being written. Example: distance 0 with length 4
            // repeats the previous byte four times.
            if (pos == window.length)
                pos = 0;
        } while (--lengthToCopy > 0);
        
        if (this.filled < this.writePos)
            this.filled = this.writePos;
    }
    
    /**
     * Copies the bytes left pending by the last {@link #copyMatch}.
     */
    public void flushPending() throws LzmaException {
        if (pendingLength > 0)
            copyMatch(lastDistance, pendingLength);
    }
    
    /**
     * Reads bytes from the input directly into the history buffer
     *
     * @param   in              input to read from
     *
     * @param   count           number of bytes to read, limited by the
     *                          space left in the buffer
     */
    public void readFrom(DataInputStream in, int count)
            throws IOException {
        // The read is capped at the buffer end, not at limit. Any rest of count is left unread in
        // the input.
        int size = Math.min(window.length - writePos, count);
        in.readFully(this.window, this.writePos, size);
        writePos += size;
        
        if (filled < writePos)
            filled = writePos;
    }
    
    /**
     * Copies the bytes written since the last call into <code>out</code>
     * and returns their number.
     */
    public int copyOut(byte[] out, int outOffset) {
        int copySize  = this.writePos - this.readPos;
        // The copy size is taken before wrapping writePos, so a full buffer is emitted first and
        // writing then restarts at 0.
        if (this.writePos == window.length) this.writePos = 0;
        
        System.arraycopy(window, this.readPos, out, outOffset, copySize);
        this.readPos = this.writePos;
        
        return copySize;
    }
}
