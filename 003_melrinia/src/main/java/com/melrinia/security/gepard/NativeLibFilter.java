package com.melrinia.security.gepard;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Фильтр файлов для поиска нативной библиотеки по её имени (в форме, принятой на платформе).
 */
class NativeLibFilter implements FilenameFilter {

    private String fileName;

    public NativeLibFilter(String libName) {
        this.fileName = System.mapLibraryName(libName);
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.equals(fileName);
    }
}
