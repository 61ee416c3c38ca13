/*
 * Extracts archives to disk: unzip writes each entry of a ZIP file under a target directory,
 * creating parent directories as needed, and gunzip decompresses one GZIP file into one output
 * file. Both first check that the source exists and close the streams they open in finally blocks.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveUtils {

   public static void unzip(File src, File dest) throws Exception {
      if (!src.exists()) {
         throw new RuntimeException("File not found: " + src.getName());
      }
      FileInputStream source = new FileInputStream(src);
      try {
         ZipInputStream zipStream = new ZipInputStream(source);
         ZipEntry zipEntry = zipStream.getNextEntry();
         File parentDir = dest;
         // The loop ends when no entry is left or the stream reports no more available bytes; each
         // pass closes the current entry before fetching the next.
         while (zipStream.available() > 0 && zipEntry != null) {

            // The separator appended in the check below keeps a sibling such as dest2 from passing
            // the prefix test for dest; e.g. with dest /tmp/out, entry ../x resolves to /tmp/x and
            // is rejected.
            File newFile = new File(dest, zipEntry.getName());
            // entries must not escape the target directory
            if (!newFile.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
               throw new RuntimeException("Entry is outside of the target directory: " + zipEntry.getName());
            }
            // A directory entry is itself the directory to create, while a file entry needs its
            // parent, e.g. entry a/b.txt needs dest/a.
            parentDir = zipEntry.isDirectory() ? newFile : new File(newFile.getParent());
            if (parentDir != null && !parentDir.exists()) {
               if (!parentDir.mkdirs()) {
                  throw new RuntimeException("Couldn't create directory: " + newFile);
               }
            }
            if (!zipEntry.isDirectory()) {
               FileOutputStream destination = new FileOutputStream(newFile);
               try {
                  int n;
                  byte data[] = new byte[8196];
                  while ((n = zipStream.read(data)) != -1) {
                     destination.write(data, 0, n);
                  }
               } finally {
                  destination.close();
               }
            }
            zipStream.closeEntry();
            zipEntry = zipStream.getNextEntry();
         }
      } finally {
         source.close();
      }
   }

   public static void gunzip(File src, File dest) throws IOException {
      if (!src.exists()) {
         throw new RuntimeException("File not found: " + src.getName());
      }
      GZIPInputStream source = new GZIPInputStream(new FileInputStream(src), 8196);
      try {
         FileOutputStream destination = new FileOutputStream(dest);
         try {
            int n;
            byte data[] = new byte[8196];
            while ((n = source.read(data)) != -1) {
               destination.write(data, 0, n);
            }
         } finally {
            destination.close();
         }
      } finally {
         source.close();
      }
   }
}
