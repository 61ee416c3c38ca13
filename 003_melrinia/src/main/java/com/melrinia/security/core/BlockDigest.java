/*
 * Accumulates input into a fixed buffer and hands each filled block to a subclass through
 * processBlock, keeping a running byte count. Callers must call reset first, since it sets the
 * initialized flag that update and digest check. padAndFinish then appends a 0x80 byte and zeros
 * until the buffer completes, passes the pre-padding bit length to processLength, and ends with
 * processFinal.
 */
package com.melrinia.security.core;

abstract class BlockDigest implements HashDigest
{
    private byte[] buffer;
    public static final int BYTE_LENGTH = 64;
    private int bufferOffset = 0;
    private boolean initialized = false;
    private long byteCount = 0;

    BlockDigest()
    {
        buffer = new byte[4];
    }

    public void update(byte[] data, int off, int len)
    {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }

        // Drains a partly filled buffer byte by byte first. The whole-block loop below then reads
        // straight from the caller's array only when the buffer is empty.
        while (bufferOffset != 0 && len > 0) {
            processByte(data[off++]);
            --len;
        }

        // The test is strictly greater, so an input ending exactly on a block boundary leaves its
        // last block to processByte, which flushes it when the buffer fills.
        while (len > buffer.length) {
            processBlock(data, off);
            off +=  buffer.length;
            len -=  buffer.length;
            byteCount += buffer.length;
        }

        while (len > 0) {
            processByte(data[off++]);
            --len;
        }
    }

    private void processByte(byte inByte)
    {
        buffer[bufferOffset++] = inByte;

        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }

        byteCount++;
    }

    protected final void padAndFinish()
    {
        // Save the length before padding
        long bitLength = byteCount << 3;
        processByte((byte)0x80);

        while (bufferOffset != 0) {
            processByte((byte) 0);
        }
        processLength(bitLength);
        processFinal();
    }

    public void reset()
    {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = buffer.length - 1; i >= 0; --i) {
            buffer[i] = 0;
        }
        initialized = true;
    }

    public final int getByteLength()
    {
        return BYTE_LENGTH;
    }

    public byte[] digest()
    {
        if (!initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        byte[] out = new byte[getDigestSize()];
        doFinal(out, 0);
        return out;
    }

    protected final boolean isInitialized()
    {
        return initialized;
    }

    protected abstract void processBlock(byte[] in, int inOff);

    protected abstract void processLength(long bitLen);

    protected abstract void processFinal();
}
