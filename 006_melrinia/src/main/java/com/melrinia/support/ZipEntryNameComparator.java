/*
 * Orders ZipEntry objects by their names using String.compareTo, which is case-sensitive.
 */
package com.melrinia.support;

import java.util.Comparator;

import java.util.zip.ZipEntry;

public class ZipEntryNameComparator implements Comparator{
  @Override
  public int compare(Object o1, Object o2) {
    ZipEntry ze1 = (ZipEntry)o1;
    ZipEntry ze2 = (ZipEntry)o2;
    return (ze1.getName().compareTo(ze2.getName()));
  }
}
