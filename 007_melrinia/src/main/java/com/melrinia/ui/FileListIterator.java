/*
 * Walks a snapshot of a directory's entries, taken once at construction. The directory must exist,
 * since list() returns null otherwise.
 */
package com.melrinia.ui;

import java.io.File;

class FileListIterator
{
  File[] files;
  int nextIndex;

  public FileListIterator(File dir)
  {
    String[] names = dir.list();
    this.files = new File[names.length];
    for (int i = 0; i < names.length; i++)
      this.files[i] = new File(dir, names[i]);

    this.nextIndex = 0;
  }
  public File next() {
    // Calling this after hasNext() is false throws ArrayIndexOutOfBoundsException.
    return this.files[(this.nextIndex++)];
  }
  public boolean hasNext() {
    return this.nextIndex != this.files.length;
  }
}
