/*
 * Collects input bytes into a 4-byte buffer and hands each full buffer to the subclass's
 * processBlock, counting every byte consumed. Calling reset is required before update or digest,
 * otherwise both throw IllegalStateException. At the end padMessage appends 0x80 and zeros to
 * complete the block, then passes the bit length to processLength and calls finishBlock. digest
 * allocates getDigestSize bytes and fills them through doFinal.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.HashDigest;

/**
 * Базовый класс хэширования, накапливающий входные данные в буфере из 4 байт.
 * 
 */
abstract class BufferedDigest implements HashDigest {

    private byte[] buffer = new byte[4];
    private int    bufferPos = 0;
    private boolean initialized = false;

    /**
     * Total bytes consumed so far, including bytes processed directly from the caller's array;
     * padMessage turns it into a bit count.
     */
    private long   byteCount = 0;

    BufferedDigest() {
    }

    public void update(byte[] buf, int off, int len) {
        if ( !initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        // Fills a partly filled buffer first so whole blocks can then be read straight from the
        // caller's array.
        while (bufferPos != 0 && len > 0) {
            updateByte(buf[off]);
            off++;
            len--;
        }

        while (len > buffer.length) {
            processBlock(buf, off);
            off += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        while (len > 0) {
            updateByte(buf[off]);
            off++;
            len--;
        }
    }

    private void updateByte(byte entry) {
        buffer[bufferPos++] = entry;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    protected final void padMessage() {
        // The length is captured before padding so padding bytes are not counted: 5 bytes gives 40
        // bits.
        long lenOfData = byteCount << 3;

        updateByte((byte)0x80);
        // Zeros complete the block; with 1 byte buffered, 0x80 goes to slot 1 and zeros fill slots
        // 2 and 3.
        while (bufferPos != 0) {
            updateByte((byte)0);
        }

        processLength(lenOfData);
        finishBlock();
    }

    public void reset() {
        byteCount = 0;
        bufferPos = 0;
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = 0;
        }
        initialized = true;
    }

    public byte[] digest() {
        if ( !initialized) {
            throw new IllegalStateException("digest was not initialized");
        }
        byte[] hash = new byte[getDigestSize()];
        doFinal(hash, 0);
        return hash;
    }

    protected final boolean isInitialized() {
        return initialized;
    }
    
    protected abstract void processBlock(byte[] buf, int off);

    protected abstract void processLength(long lenOfData);

    protected abstract void finishBlock();
}
