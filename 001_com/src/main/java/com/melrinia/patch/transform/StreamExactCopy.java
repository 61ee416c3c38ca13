package com.melrinia.patch.transform;

import com.melrinia.patch.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple copy file
 */
public class StreamExactCopy implements StreamTransform
{
    /**
     * Exact copy of 'in' stream to 'out' stream
     *
     * @param unused  unused 'base' stream
     * @param in      new file
     * @param out     copy of new file
     */
    public void applyTo(InputStream unused, InputStream in, OutputStream out) throws IOException
    {
        // The base stream is never read; neither stream is closed here.
        IO.copyStream(in, out);
    }
} // StreamExactCopy
