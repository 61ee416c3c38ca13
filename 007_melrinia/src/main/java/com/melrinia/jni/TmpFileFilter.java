/*
 * Accepts file names that start with the given prefix and end in ".tmp".
 */
package com.melrinia.jni;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The prefix is matched literally, so a prefix of "foo" also accepts "foobar12.tmp".
 */
class TmpFileFilter
  implements FilenameFilter
{
  private String prefix;

  public TmpFileFilter(String prefix)
  {
    this.prefix = prefix;
  }

  public boolean accept(File dir, String name)
  {
    return (name.startsWith(this.prefix)) && (name.endsWith(".tmp"));
  }
}
