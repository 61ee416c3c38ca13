package com.melrinia.support;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Поток, сжимающий исходящие данные.
 */
public class CompressingOutputStream extends DeflaterStreamBase {
    private final DeflatingOutputStream compressor;

    public CompressingOutputStream(OutputStream wrapped)
            throws IOException {
        compressor = new DeflatingOutputStream(wrapped, new CompressionSettings());
    }
    /**
     * 
     * @param level
     *            Уровень сжатия
     */
    public CompressingOutputStream(OutputStream wrapped, int level) throws IOException {
        compressor = new DeflatingOutputStream(wrapped, new CompressionSettings(level));
    }

    @Override
    public void write(int b) throws IOException {
        compressor.write(b);
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        compressor.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        compressor.flush();
    }
    
    /**
     * Finishes the compressed data without closing the wrapped stream, as the separate close
     * method suggests.
     */
    public void finish() throws IOException {
        compressor.finish();
    }

    @Override
    public void close() throws IOException {
        compressor.close();
    }
}
