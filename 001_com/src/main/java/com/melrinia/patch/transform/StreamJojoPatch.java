package com.melrinia.patch.transform;

import com.melrinia.patch.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * JojoPatch of Streams
 */
public class StreamJojoPatch implements StreamTransform
{
    /**
     * Constructs 'output' stream by applying patch 'input' to 'base' stream
     * Creates temporary file!
     *
     * @param base    source stream
     * @param input   patch stream
     * @param output  target stream
     */
    public void applyTo(InputStream base, InputStream input, OutputStream output) throws IOException
    {
        File tempBase = null;
        RandomAccessFile tempFile = null;

        try
        {
            // JojoPatch needs random access to the base, so the stream is buffered into a temp
            // file first.
            tempBase = IO.createTempFile("StreamJojoPatch");

            if (tempBase == null)
            {
                throw new IOException("jojodiff: cannot create tempfile");
            }

            /* copy stream */
            tempFile = new RandomAccessFile(tempBase, "rw");
            int val;

            // Copies one byte per call to the file, so large bases are slow to stage.
            while ((val = base.read()) != -1)
            {
                tempFile.write(val);
            }

            /* compute patch */
            tempFile.seek(0);
            JojoPatch.patch(tempFile, input, output);
        }
        finally
        {
            // Closes the file before deleting it so the delete can succeed; runs even on failure.
            IO.closeFile(tempFile);
            IO.deleteFile(tempBase);
        }
    } // applyTo
} // StreamJojoPatch
