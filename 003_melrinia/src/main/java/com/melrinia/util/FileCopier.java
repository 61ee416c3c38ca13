package com.melrinia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCopier implements Copier{

    public void mergeFiles(File archFile, File srcFile, File dstFile)
            throws IOException {
        RandomAccessFile arch = null;
        BufferedInputStream src = null;
        BufferedOutputStream dst = null;
        try{
            arch = new RandomAccessFile(archFile,"r");
            src = new BufferedInputStream(new FileInputStream(srcFile));
            dst = new BufferedOutputStream(new FileOutputStream(dstFile));
            // Stream order matters on close: output first, so its buffer is flushed before inputs
            // are released.
            StreamPump.apply(arch,src,dst);
        } finally {
            IoUtils.closeQuietly(dst);
            IoUtils.closeQuietly(src);
            IoUtils.closeQuietly(arch);
        }
    }
}
