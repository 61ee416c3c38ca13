/*
 * Accepts file names ending in ".new", ignoring case, so "DATA.NEW" passes; the directory argument
 * is not used.
 */
package com.melrinia.sinker;

import java.io.File;
import java.io.FilenameFilter;

final class NewFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return name.toLowerCase().endsWith(".new");
    }
}
