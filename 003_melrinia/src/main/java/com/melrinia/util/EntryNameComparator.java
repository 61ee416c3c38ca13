/*
 * Orders zip entries by name after the resolver's stripQualifier, using String.compareTo; both
 * arguments must be ZipEntry objects or the cast throws ClassCastException.
 */
package com.melrinia.util;

import java.util.zip.ZipEntry;

public class EntryNameComparator implements ObjectComparator {
  public EntryNameComparator(TypeRegistry resolver) {
    this.resolver = resolver;
  }

  @Override
  public int compare(Object object1, Object object2) {
    String name1 = resolver.stripQualifier(((ZipEntry)object1).getName());
    String name2 = resolver.stripQualifier(((ZipEntry)object2).getName());

    return name1.compareTo(name2);
  }

  private TypeRegistry resolver;
}
