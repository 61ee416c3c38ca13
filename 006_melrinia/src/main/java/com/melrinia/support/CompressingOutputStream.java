/*
 * Wraps an output stream so that everything written to it is compressed in the XZ format with
 * LZMA2. Every write, flush, finish and close call is passed straight to the one XZOutputStream
 * held in compressor.
 */
package com.melrinia.support;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Поток, сжимающий исходящие данные.
 */
public class CompressingOutputStream extends DeflaterStreamBase {
    private final XZOutputStream compressor;

    public CompressingOutputStream(OutputStream wrapped)
            throws IOException {
        // Uses the default LZMA2 preset. The XZ stream writes to wrapped when it is built, so the
        // constructor can throw IOException.
        compressor = new XZOutputStream(wrapped, new LZMA2Options());
    }
    /**
     * 
     * @param level
     *            Уровень сжатия
     */
    public CompressingOutputStream(OutputStream wrapped, int level) throws IOException {
        // level picks an LZMA2 preset in place of the default one.
        compressor = new XZOutputStream(wrapped, new LZMA2Options(level));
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
     * Ends the XZ stream but leaves wrapped open, unlike close.
     */
    public void finish() throws IOException {
        compressor.finish();
    }

    @Override
    public void close() throws IOException {
        compressor.close();
    }
}
