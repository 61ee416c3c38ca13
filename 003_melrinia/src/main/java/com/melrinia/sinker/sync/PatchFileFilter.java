/*
 * Accepts file names ending in ".patch" in any letter case, such as "Fix.PATCH"; the directory
 * argument plays no part.
 */
package com.melrinia.sinker.sync;

import java.io.File;
import java.io.FilenameFilter;

class PatchFileFilter
    implements FilenameFilter {

    PatchFileFilter(UpdateWorker uworker) {
        worker = uworker;
    }

    @Override
    public boolean accept(File file, String filename) {
        return filename.toLowerCase().endsWith(".patch");
    }

    final UpdateWorker worker;
}
