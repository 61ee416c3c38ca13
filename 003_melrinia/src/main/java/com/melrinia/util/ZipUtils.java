/*
 * Groups static helpers for java.util.zip archives. They hold no state, and the private
 * constructor prevents instances.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.melrinia.patch.util.RestrictedInputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static void closeQuietly(ZipFile f) {
        try {
            if (f != null) f.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Passes entries to the visitor one at a time, in the order the ZipFile enumeration yields
     * them.
     */
    public static void forEachEntry(ZipFile f, EntryVisitor v) {
        Enumeration<? extends ZipEntry> e = f.entries();
        while (e.hasMoreElements())
            v.insert(e.nextElement());
    }

    public static void clearEntryMetadata(ZipEntry entry) {
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(0);
        entry.setCrc(0);
    }

    public static String entryName(ZipEntry entry) {
        String name = entry.getName();
        // Directory entry names end in '/', so dropping the last character turns "a/b/" into
        // "a/b".
        if (entry.isDirectory()) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    public static InputStream openEntryStream(ZipFile f, ZipEntry e) throws IOException {
        // The stream is bounded by the entry's declared size cast to int. getSize returns -1 when
        // the size is unknown, and that value is passed on as the bound.
        return new RestrictedInputStream(f.getInputStream(e), (int) e.getSize());
    }

}
