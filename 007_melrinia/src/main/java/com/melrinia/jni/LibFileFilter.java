package com.melrinia.jni;

import java.io.File;
import java.io.FilenameFilter;

class LibFileFilter
        implements FilenameFilter {
    private String libName;
    private String dllName;
    private String soName;

    public LibFileFilter(String libName) {
        this.libName = libName;
        dllName = (libName + ".dll");
        // On Unix-style systems the file carries a "lib" prefix, while the .dll name has none.
        soName = ("lib" + libName + ".so");
    }

    public boolean accept(File dir, String name) {
        if (name.equals(dllName)) {
            return true;
        }
        if (name.equals(soName)) {
            return true;
        }
        // Besides the exact names, only versioned shared library names are accepted, so "foo" also
        // matches "libfoo.so.1".
        return name.startsWith(soName + ".");
    }
}
