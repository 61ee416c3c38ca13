/*
 * Wraps a replaceable source stream so reads from an EncryptedInputStream pull in a new frame
 * whenever its buffered data runs out; other sources are passed through unchanged.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

public class PollingInputStream extends InputStream {
    private InputStream source;
    private byte[] singleByte;

    public PollingInputStream(InputStream source) {
        this.source = source;
        singleByte = new byte[1];
    }

    public void setSource(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int res;

        // A read of zero bytes is retried after yielding, so this blocks until a byte or end of
        // stream arrives.
        for (;;) {
            res = read(singleByte, 0, 1);
            if (res != 0) {
                break;
            }
            Thread.yield();
        }

        // Masking maps byte 0xFF to 255 so it is not confused with the -1 end marker.
        if (res < 0)
            return -1;
        else
            return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Refills from the next frame only when nothing decrypted is buffered, so buffered bytes
        // are read first.
        if (source instanceof EncryptedInputStream) {
            EncryptedInputStream es = (EncryptedInputStream)source;
            if (es.available() <= 0)
                es.readFrame();
        }
        return source.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (!(source instanceof EncryptedInputStream))
            return source.available();

        int availableBytes = source.available();

        if (availableBytes > 0)
            return availableBytes;

        EncryptedInputStream es = (EncryptedInputStream)source;

        // Reads a frame only when the source reports more data, so the returned count reflects
        // newly decrypted bytes.
        if (es.hasSourceData())
            es.readFrame();

        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

}
