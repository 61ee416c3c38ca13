/*
 * Static helpers for java.util.zip: closing an archive while ignoring errors, loading every entry
 * of a ZipFile into a SortedSet, preparing empty STORED entries, giving directory names without
 * the trailing slash, and opening buffered entry streams.
 */
package com.melrinia.patch.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Zip
{
  public static void closeFile(ZipFile f)
  {
    try { if (f != null) f.close(); } catch (IOException e) { }
  }

  public static void addToComparator(ZipFile f, SortedSet c)
  {
    for (Enumeration e = f.entries(); e.hasMoreElements();)
      c.add((ZipEntry) e.nextElement());
  }

  public static void makeEmptyEntry(ZipEntry e)
  {
    // ZipOutputStream needs the size and CRC of a STORED entry before it is written; zero is the
    // CRC of empty data.
    e.setMethod(ZipEntry.STORED);
    e.setSize(0);
    e.setCrc(0);
  }

  public static String entryName(ZipEntry entry)
  {
    String name = entry.getName();
    // Directory names end in '/', and that slash is cut off, so "lib/" becomes "lib".
    if (entry.isDirectory())
      return name.substring(0,name.length()-1);
    else
      return name;
  }

  public static InputStream getEntryInputStream(ZipFile zip, ZipEntry entry) throws IOException
  {
    return new BufferedInputStream(
               new RestrictedInputStream(zip.getInputStream(entry),
                                         (int)entry.getSize()));
  }
}
