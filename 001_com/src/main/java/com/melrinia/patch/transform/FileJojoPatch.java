package com.melrinia.patch.transform;

import com.melrinia.patch.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * JojoDiff implementation of file transform
 */
public class FileJojoPatch implements FileTransform
{
    /**
     * Constructs 'output' by applying patch 'input' to 'base' file
     *
     * @param base    source file
     * @param input   patch file
     * @param output  target file
     */
    public void applyTo(File base, File input, File output) throws IOException
    {
        RandomAccessFile base1 = null;
        BufferedInputStream patch = null;
        BufferedOutputStream output1 = null;

        try
        {
            // The base is opened for random access because the patch seeks forward and backward
            // within it.
            base1 = new RandomAccessFile(base, "r");
    
            patch = new BufferedInputStream(new FileInputStream(input));
            output1 = new BufferedOutputStream(new FileOutputStream(output));
    
            JojoPatch.patch(base1, patch, output1);
        }
        finally
        {
            // Output closes first so its buffer is flushed; the base file is closed last.
            IO.closeStream(output1);
            IO.closeStream(patch);
            IO.closeFile(base1);
        }
    } // applyTo
} // FileJojoPatch
