/*
 * Accepts names ending in ".patch" or ".tmp" in any letter case, such as "UPDATE.TMP"; the
 * directory argument is not consulted.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FilenameFilter;

class TempFileFilter implements FilenameFilter
{
    final UpdateWorker owner;

    TempFileFilter(UpdateWorker owner)
    {this.owner=owner;}

    public boolean accept(File dir, String name)
    {
        String lname=name.toLowerCase();
        return lname.endsWith(".patch") || lname.endsWith(".tmp");
    }
}
