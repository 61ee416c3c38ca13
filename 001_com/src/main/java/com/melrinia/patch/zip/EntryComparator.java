/*
 * Orders ZipEntry objects by name using String.compareTo, so "Lib/" sorts before "lib/" and "a/"
 * sorts before "a0".
 */
package com.melrinia.patch.zip;

import com.melrinia.patch.util.Comparator;

import java.util.zip.ZipEntry;

public class EntryComparator implements Comparator
{
  public EntryComparator()
  {
  }

  public int compare(Object e1, Object e2)
  {
    return ((ZipEntry)e1).getName().compareTo(((ZipEntry)e2).getName());
  }
}
