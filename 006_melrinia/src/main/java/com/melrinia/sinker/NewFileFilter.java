/*
 * Accepts file names ending in ".new" in any letter case, so "A.NEW" also matches.
 */
package com.melrinia.sinker;

import java.io.File;
import java.io.FilenameFilter;

final class NewFileFilter implements FilenameFilter
{
  @Override
  public boolean accept(final File dir, final String name) { return name.toLowerCase().endsWith(".new"); }
}
