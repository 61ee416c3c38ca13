/*
 * Static helpers for streams and files: closing without reporting IOException, copying a stream,
 * deleting a file, emptying a folder and naming temporary files. Temp-file naming shares one
 * directory and one Random across calls. setTmpDir or the first createTempFile call fixes them,
 * and both methods are synchronized, so the path, File and Random are always set together.
 */
package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 File-system related utilities.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(InputStream in) {
        if (in != null)
            try {
                in.close();
            } catch (IOException e) {
            }
    }

    public static void closeQuietly(OutputStream out) {
        if (out != null)
            try {
                out.close();
            } catch (IOException e) {
            }
    }

    public static void closeQuietly(RandomAccessFile file) {
        if (file != null)
            try {
                file.close();
            } catch (IOException e) {
            }
    }

    /**
     * Moves one byte per read and write call until read returns -1. Neither stream is closed or
     * flushed here; the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        int c;
        while ((c = in.read()) >= 0)
            out.write(c);
    }

    private static String tmpDirPath = null;
    private static File tmpDir = null;
    private static Random random = null;

    /**
     * A null dir is ignored, so any directory and Random set earlier stay in place.
     */
    public synchronized static void setTmpDir(String dir) {
        if (dir != null) {
            tmpDirPath = dir;
            random = new Random(System.currentTimeMillis());
            tmpDir = new File(tmpDirPath);
        }
    }

    public synchronized static File createTempFile(String prefix) {
        // Without setTmpDir, uses "com.melrinia.patch.tmpdir", then "java.io.tmpdir"; if neither is
        // set, returns null and retries on the next call.
        if (tmpDirPath == null) {
            random = new Random(System.currentTimeMillis());
            tmpDirPath = System.getProperty("com.melrinia.patch.tmpdir");
            if (tmpDirPath == null) {
                tmpDirPath = System.getProperty("java.io.tmpdir");
            }
            if (tmpDirPath == null) {
                return null;
            }
            tmpDir = new File(tmpDirPath);
        }
        prefix = (prefix != null) ? prefix : "tmp";
        // The name is the prefix, a signed random int, then ".tmp". For example, prefix "log" and
        // nextInt -42 give "log-42.tmp". Only the File object is built; nothing is created on
        // disk.
        String tmpFileName = prefix + random.nextInt() + ".tmp";
        return new File(tmpDir, tmpFileName);
    }

    /**
     * The boolean result of delete is not checked, so a file that cannot be removed stays without
     * any notice.
     */
    public static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /** Deletes the files in the folder and keeps the folder; a missing folder is left as it is. */
    public static void cleanDirectory(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // Subfolders are passed to delete as well, and a non-empty one stays, because
            // File.delete removes only empty directories.
            for (int i = 0; i < files.length; i++) {
                deleteQuietly(files[i]);
            }
        }
    }
}
