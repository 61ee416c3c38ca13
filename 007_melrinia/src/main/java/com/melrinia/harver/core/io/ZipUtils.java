/*
 * Unpacks a zip archive into a folder, and packs a file or directory tree into a new temporary
 * zip, turning any IOException into a RuntimeException. Packing walks the tree recursively through
 * addToZip, which writes one entry per regular file under a slash-joined relative name.
 */
package com.melrinia.harver.core.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Chunk size for copying file contents into the archive.
     */
    private static final int BUFFER_SIZE = 1024;

    private ZipUtils() {}


    public static void extractZipToFolder(File archive, String folder) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive))) {
            File destDir = new File(folder);
            if (!destDir.exists()) {
                // mkdir creates only the last level, so the parent of folder must already exist.
                destDir.mkdir();
            }
            ZipEntry z;
            while ((z = zis.getNextEntry()) != null) {
                File extFile = new File(folder, z.getName());
                // reject entries that would be written outside the target folder
                if (!extFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    // The catch below wraps this, so extraction stops with a RuntimeException and
                    // entries already written stay on disk.
                    throw new IOException("Entry is outside of the target folder: " + z.getName());
                }
                if (z.isDirectory()) {
                    // Only one level is created; file entries create their own parent folders.
                    extFile.mkdir();
                } else {
                    // Creates missing parent folders for nested entries, whether or not their
                    // directory entries came first.
                    extFile.getParentFile().mkdirs();
                    try (BufferedOutputStream s = new BufferedOutputStream(new FileOutputStream(extFile))) {
                        // Copies one byte per read call; read returns -1 at the end of the current
                        // entry, not of the whole archive.
                        for (int lenght; (lenght = zis.read()) != -1;) {
                            s.write(lenght);
                        }
                    }
                }
            }
            zis.closeEntry();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static File zipFile(File fileToZip, String archiveName) {
        try {
            // The file goes to the default temporary directory, with archiveName as prefix plus a
            // generated part; createTempFile rejects prefixes shorter than three characters.
            File zipFile = File.createTempFile(archiveName, ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // For a directory, the empty root name makes every entry name relative to it,
                // for example "a.txt".
                String fileName = fileToZip.isDirectory() ? "" : fileToZip.getName();
                addToZip(fileName, fileToZip, out);
            }
            return zipFile;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Directories add no entries of their own, so an empty directory leaves no trace; a root
     * directory holding sub/b.txt yields the entry sub/b.txt.
     */
    private static void addToZip(String fileName, File fileToZip, ZipOutputStream out) throws IOException {
        if (fileToZip.isDirectory()) {
            for (File child : fileToZip.listFiles()) {
                addToZip(fileName.isEmpty() ? child.getName() : fileName + "/" + child.getName(), child, out);
            }
        } else {
            try (FileInputStream in = new FileInputStream(fileToZip)) {
                out.putNextEntry(new ZipEntry(fileName));
                byte[] buffer = new byte[BUFFER_SIZE];
                int lenght;
                while ((lenght = in.read(buffer)) != -1) {
                    out.write(buffer, 0, lenght);
                }
                out.closeEntry();
            }
        }
    }
}
