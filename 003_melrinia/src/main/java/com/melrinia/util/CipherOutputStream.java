package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output side of a SecureSocket: passes writes to the raw socket stream until the session
 * starts, then to the encrypting stream set by setTarget.
 */
class CipherOutputStream extends OutputStream {
    private OutputStream target;

    public CipherOutputStream(OutputStream target) {
        this.target = target;
    }

    public void setTarget(OutputStream target) {
        this.target = target;
    }

    @Override
    public void write(int b) throws IOException {
        target.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        target.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void close() throws IOException {
        target.close();
    }
}
