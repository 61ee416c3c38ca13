/*
 * Matches the file names a native library can have on disk, used when scanning library
 * directories.
 */
package com.melrinia.jni;

import java.io.File;
import java.io.FilenameFilter;

class LibraryFileFilter implements FilenameFilter
{
    private String libraryName;
    private String dllFileName;
    private String soFileName;


    public LibraryFileFilter(String library)
    {
        this.libraryName = library;
        this.dllFileName = library + ".dll";
        this.soFileName = "lib"  + library +".so";
    }

    /**
     * For "crypto-c" it accepts crypto-c.dll, libcrypto-c.so and versioned names such as
     * libcrypto-c.so.1, but not libcrypto-c.sox.
     */
    public boolean accept(File dir, String name)
    {
        if(name.equals(dllFileName))
            return true;
        if(name.equals(soFileName))
            return true;
        return name.startsWith(soFileName + ".");
    }
}
