package com.melrinia.patch.transform;

import com.melrinia.patch.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple copy file
 */
public class FileExactCopy implements FileTransform
{
    /**
     * Exact copy of 'input' file to 'output' file
     *
     * @param unused  unused 'base' file
     * @param input   new file
     * @param output  copy of new file
     */
    public void applyTo(File unused, File input, File output) throws IOException
    {
        // Declared outside try so finally can close whichever streams were opened.
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            in = new BufferedInputStream(new FileInputStream(input));
            out = new BufferedOutputStream(new FileOutputStream(output));

            IO.copyStream(in, out);
        }
        finally
        {
            // Output is closed before input so buffered bytes are flushed even if copying failed;
            // both closes run on any exception.
            IO.closeStream(out);
            IO.closeStream(in);
        }
    }
} // FileExactCopy
