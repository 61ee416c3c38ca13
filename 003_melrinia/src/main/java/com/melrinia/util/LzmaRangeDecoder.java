/*
 * Range decoder that reads a chunk of known size up front. init checks for a zero first byte,
 * loads the 4-byte initial code and buffers the rest. fillInput then shifts buffered bytes into
 * code one at a time whenever range drops below 2^24.
 */
package com.melrinia.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * LZMA range decoder.
 */
public final class LzmaRangeDecoder extends RangeBitDecoder {
    
    private static final int HEADER_SIZE = 5;
    
    private final byte[] buffer;
    private int bufferPos = 0;
    private int bufferLimit = 0;
    
    public LzmaRangeDecoder(int peekAhead) {
        // The first 5 bytes of a chunk are header, so only peekAhead - 5 bytes are buffered.
        buffer = new byte[peekAhead - HEADER_SIZE];
    }
    
    // initialize so that decoder has remaining bytes to read
    public void init(DataInputStream in, int remaining) throws IOException {
        if (remaining < HEADER_SIZE || remaining - HEADER_SIZE > buffer.length
                || in.readUnsignedByte() != 0x00)
            throw new LzmaException();
        
        code = in.readInt();
        
        range = 0xFFFFFFFF;
        bufferPos = 0;
        bufferLimit = remaining - HEADER_SIZE;
        in.readFully(buffer, 0, bufferLimit);
    }
    
    public boolean hasMoreInput() {
        return bufferPos <= bufferLimit;
    }
    
    public boolean isFinishedOk() {
        // A chunk ends cleanly only when every buffered byte has been used and code has returned
        // to 0.
        return this.bufferPos == bufferLimit && this.code == 0;
    }
    
    /**
     * Puts more input bytes into <code>code</code>
     */
    @Override
    public void fillInput() throws LzmaException {
        
        if ((range & 0xFF000000) == 0) {
            try {
                this.code = (this.code << 8) | (this.buffer[this.bufferPos++] & 0xFF);
                this.range <<= 8;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new LzmaException();
            }
        }
    }
}
