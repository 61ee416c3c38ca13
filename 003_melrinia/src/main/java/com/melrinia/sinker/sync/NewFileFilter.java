/*
 * Accepts file names ending in ".new" in any letter case, such as "Data.NEW"; the directory
 * argument plays no part.
 */
package com.melrinia.sinker.sync;

import java.io.File;
import java.io.FilenameFilter;

class NewFileFilter
    implements FilenameFilter {

    NewFileFilter(UpdateWorker uworker) {
        worker = uworker;
    }

    @Override
    public boolean accept(File file, String filename) {
        return filename.toLowerCase().endsWith(".new");
    }

    final UpdateWorker worker;
}
