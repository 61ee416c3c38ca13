/*
 * Matches the temp copies made for one library: names starting with the given prefix and ending in
 * .tmp.
 */
package com.melrinia.jni;

import java.io.File;
import java.io.FilenameFilter;

class TempFileFilter implements FilenameFilter
{
    private String prefix;

    public TempFileFilter(String fileNamePrefix)
    {
        this.prefix = fileNamePrefix;    
    }


    public boolean accept(File dir, String name)
    {
        return name.startsWith(prefix) && name.endsWith(".tmp");
    }

}
