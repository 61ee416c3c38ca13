/*
 * Transform that reads base and input files and writes an output file.
 */
package com.melrinia.patch.transform;

import java.io.File;
import java.io.IOException;

/**
 * Interface for files
 */
public interface FileTransform extends Transform
{
    public void applyTo(File base, File input, File output) throws IOException;
}
