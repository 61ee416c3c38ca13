/*
 * Transform on streams: reads base and input streams, writes the result to output, and may fail
 * with IOException.
 */
package com.melrinia.patch.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for streams
 */
public interface StreamTransform extends Transform
{
    public void applyTo(InputStream base, InputStream input, OutputStream output) throws IOException;
}
