/*
 * Copies the bytes of src into dest, which FileOutputStream creates or truncates, through buffered
 * streams and IoUtils.copyStream; the ctx argument plays no part in the copy.
 */
package com.melrinia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier2 implements Copier {
    @Override
    public void mergeFiles(File ctx, File src, File dest) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dest));
            IoUtils.copyStream(in, out);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }
}
