/*
 * Static stream and file helpers: close calls that ignore null and swallow IOException, a buffered
 * stream copy, and temp-file naming. The temp directory, its File and the name generator are
 * shared static state guarded by the class lock. setTmpDir replaces that state whenever given a
 * non-null path, while createTempFile fills it from system properties only while no directory is
 * set.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

public class IoUtils {
    private static String tmpDir = null;
    private static File tmpDirFile = null;
    private static Random random = null;

    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch(IOException ignore) {
            }
        }
    }

    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch(IOException ignore) {
            }
        }
    }

    public static void closeFileQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch(IOException ignore) {
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int read;
        // Loops until read returns -1; the output is neither flushed nor closed here.
        while ((read = in.read(buf)) >= 0) {
            out.write(buf, 0, read);
        }
    }

    public static synchronized void setTmpDir(String tmpDir) {
        // A null path is ignored and keeps whatever directory was set before.
        if (tmpDir != null) {
            IoUtils.tmpDir = tmpDir;
            IoUtils.random = new Random(System.currentTimeMillis());
            IoUtils.tmpDirFile = new File(IoUtils.tmpDir);
        }
    }

    public static synchronized File createTempFile(String prefix) {
        if (tmpDir == null) {
            random = new Random(System.currentTimeMillis());
            tmpDir = System.getProperty("com.melrinia.patch.tmpdir");
            if (tmpDir == null) {
                tmpDir = System.getProperty("java.io.tmpdir");
            }
            // With neither property set, this returns null and initialization is retried on the
            // next call.
            if (tmpDir == null) return null;
            tmpDirFile = new File(tmpDir);
        }
        String realPrefix = prefix != null ? prefix :
                "tmp";
        // Only a File path is built and nothing is created on disk; nextInt may be negative,
        // giving names like tmp-42.tmp, and no check is made that the name is free.
        String fileName = realPrefix+random.nextInt()+".tmp";
        return new File(tmpDirFile, fileName);
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
