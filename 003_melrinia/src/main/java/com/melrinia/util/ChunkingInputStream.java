package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that buffers the bytes of an underlying stream and hands
 * them to a ByteProcessor, which decides how many of the pending bytes may
 * be returned to the reader.
 */
class ChunkingInputStream extends InputStream {
    static int getMinChunkSize() {
        return 5;
    }

    private static final int BUFFER_SIZE = 4096;

    private InputStream source;
    private final ByteProcessor chunker;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int readPos = 0; // current read position in the buffer
    private int availableBytes = 0; // number of bytes available to return
    private int pendingBytes = 0; // number of bytes still pending to be chunked
    private boolean eof = false;
    private IOException ioError = null;
    private final byte[] singleByte = new byte[1];

    ChunkingInputStream(InputStream source, ByteProcessor chunker) {
        if (source == null) {
            throw new NullPointerException();
        }
        assert chunker != null;
        this.source = source;
        this.chunker = chunker;
    }


    @Override
    public int read() throws IOException {
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
    }

    @Override
    public int read(byte[] dst, int pos, int size) throws IOException {
        // Check arguments:
        if (pos < 0 || size < 0 || pos + size < 0 || pos + size > dst.length) {
            throw new IndexOutOfBoundsException();
        }

        // Shortcuts:
        if (size == 0) {
            return 0;
        }

        if (source == null) {
            throw new EncodingException("Stream closed");
        }
        if (ioError != null) {
            throw ioError;
        }

        int totalCopied = 0;
        try {

            for (;;) {
                // Copy available data if we have any:
                int toCopy = Math.min(availableBytes, size);
                System.arraycopy(buffer, readPos, dst, pos, toCopy);
                readPos += toCopy;
                availableBytes -= toCopy;
                pos += toCopy;
                size -= toCopy;
                totalCopied += toCopy;

                // Adjust buffer if needed:
                if (readPos + availableBytes + pendingBytes == BUFFER_SIZE) {
                    System.arraycopy(buffer, readPos, buffer, 0, availableBytes + pendingBytes);
                    readPos = 0;
                }

                // Done?
                if (size == 0 || eof) break;

                // Read some more & process:
                assert(availableBytes == 0);
                int freeSpace = BUFFER_SIZE - (readPos + availableBytes + pendingBytes);
                // With a 4096-byte buffer, a processor that never releases bytes would leave no
                // free space, and a zero-length read cannot make progress.
                int bytesRead = source.read(buffer, readPos + availableBytes + pendingBytes, freeSpace);
                if (bytesRead == -1) {
                    eof = true;
                    availableBytes = pendingBytes; // maybe they're all available now
                    pendingBytes = 0;
                } else {
                    pendingBytes += bytesRead;
                    // The processor returns how many leading pending bytes may be handed out; the
                    // rest stay pending.
                    availableBytes = chunker.process(buffer, readPos, pendingBytes);
                    assert (availableBytes <= pendingBytes);
                    pendingBytes -= availableBytes;
                }
            }
        } catch (IOException e) {
            // The first IOException is kept and rethrown on every later read or available call.
            ioError = e;
            throw e;
        }
        // Returns -1 only if nothing was copied, which here means end of stream.
        return totalCopied > 0 ? totalCopied : -1;
    }


    @Override
    public int available() throws IOException {
        if (source == null) {
            throw new EncodingException("Stream closed");
        }
        if (ioError != null) {
            throw ioError;
        }
        return availableBytes;
    }

    @Override
    public void close() throws IOException {
        if (source != null) {
            try {
                source.close();
            } finally {
                source = null;
            }
        }
    }

}
