/*
 * Unpacks a ZIP archive into a directory, or a single GZIP file into one output file, copying in
 * 8196-byte chunks. unzip resolves each entry against the canonical path of the target directory
 * and rejects any entry that would land outside it, creating missing directories along the way.
 * Both methods throw RuntimeException when the source file does not exist, and both close their
 * input stream in a finally block.
 */
package com.melrinia.sinker.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
    public Unzipper() {
    }

    public static void unzip(File srcFile, File dstDir) throws Exception {
        if (!srcFile.exists()) {
            throw new RuntimeException("File not found: " + srcFile.getName());
        }

        FileInputStream fis = new FileInputStream(srcFile);

        try {
            ZipInputStream zis = new ZipInputStream(fis);

            ZipEntry entry = zis.getNextEntry();

            // Every extracted path must start with the canonical target plus a trailing separator;
            // without that separator, a sibling such as "/out2" would pass a check made against
            // "/out".
            String dstPath = dstDir.getCanonicalPath();
            String dstPrefix = dstPath.endsWith(File.separator) ? dstPath : dstPath + File.separator;

            // The loop ends when getNextEntry returns null or when available() reports that the
            // stream is exhausted.
            while (zis.available() > 0 && entry != null) {
                File file = new File(dstDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." segments and symbolic links, so an entry named
                // "../x" resolves above dstPath and is rejected before anything is written.
                if (!filePath.equals(dstPath) && !filePath.startsWith(dstPrefix)) {
                    throw new RuntimeException("Entry is outside of the target directory: " + entry.getName());
                }
                File dir;

                if (entry.isDirectory()) {
                    dir = file;
                } else {
                    // For a file entry the parent directory is created, not a directory at the
                    // file's own path.
                    dir = new File(file.getParent());
                }

                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new RuntimeException("Couldn't create directory: " + file);
                    }
                }

                if (!entry.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // write file
                        byte buffer[] = new byte[8196];

                        int nread = 0;
                        // zis.read returns -1 at the end of the current entry, not at the end of
                        // the archive, so this loop copies exactly one entry.
                        while ((nread = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, nread);
                        }
                    } finally {
                        fos.close();
                    }
                }

                // Closing the entry and then fetching the next header moves the stream on to the
                // following entry's data.
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
        } finally {
            fis.close();
        }
    }

    public static void ungzip(File srcFile, File dstFile) throws IOException {
        if (!srcFile.exists()) {
            throw new RuntimeException("File not found: " + srcFile.getName());
        }

        // 8196 is the GZIP stream's input buffer size and matches the copy buffer below.
        InputStream gis = new GZIPInputStream(new FileInputStream(srcFile), 8196);

        try {
            // dstFile is created or overwritten, and the nested finally blocks close it before the
            // compressed input.
            FileOutputStream fos = new FileOutputStream(dstFile);
            try {
                byte buffer[] = new byte[8196];

                int nread = 0;
                while ((nread = gis.read(buffer)) != -1) {
                    fos.write(buffer, 0, nread);
                }
            } finally {
                fos.close();
            }
        } finally {
            gis.close();
        }
    }
}
