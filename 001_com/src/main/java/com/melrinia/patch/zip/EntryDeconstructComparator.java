/*
 * Orders ZipEntry objects by the names that deconstructName of the given TransformList returns,
 * compared with String.compareTo, rather than by raw entry names; a non-ZipEntry argument throws
 * ClassCastException.
 */
package com.melrinia.patch.zip;

import com.melrinia.patch.transform.TransformList;
import com.melrinia.patch.util.Comparator;

import java.util.zip.ZipEntry;

public class EntryDeconstructComparator implements Comparator
{
  private TransformList list;

  public EntryDeconstructComparator(TransformList list)
  {
    this.list = list;
  }

  public int compare(Object e1, Object e2)
  {
    return
        list.deconstructName(((ZipEntry)e1).getName()).
          compareTo(
              list.deconstructName(((ZipEntry)e2).getName())
            );
  }
}
