package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Looks up entries across a fixed list of jar files, searching them in array order.
 */
public class JarLib {
    private File[] files;

    public JarLib(File[] files) {
        // The array is cloned, so later changes to the caller's array do not alter the search
        // order.
        this.files = files.clone();
    }

    /**
     * Returns the bytes of the first matching entry, or null when no jar has it or a jar fails to
     * read. A jar that fails to open is skipped.
     */
    public byte[] getFileBytes(String file) {
        try {
            for (int i = 0; i < this.files.length; ++i) {
                File jarFile = this.files[i];
                ZipFile zipFile;
                try {
                    zipFile = new ZipFile(jarFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    continue;
                }

                byte[] c;
                try {
                    ZipEntry entry = zipFile.getEntry(file);
                    if (entry != null) {
                        InputStream is = zipFile.getInputStream(entry);

                        try {
                            // The declared entry size sets the buffer length; if fewer bytes
                            // arrive, the rest of the buffer stays zero.
                            int length = (int) entry.getSize();
                            byte[] buffer = new byte[length];
                            int bytesRead;
                            // read until the buffer is full or the stream ends
                            for (int totalBytesRead = 0; totalBytesRead < length && (bytesRead = is.read(buffer, totalBytesRead, length - totalBytesRead)) >= 0; totalBytesRead += bytesRead) {
                            }
                            c = buffer;
                        } finally {
                            is.close();
                        }

                        return c;
                    }
                } finally {
                    // Closed after each jar, including when the entry was found and returned.
                    zipFile.close();
                }
            }

            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
