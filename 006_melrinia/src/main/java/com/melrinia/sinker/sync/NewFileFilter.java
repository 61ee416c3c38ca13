/*
 * Accepts file names ending in .new, ignoring case, so both a.NEW and b.new pass. The directory
 * argument is not consulted.
 */
package com.melrinia.sinker.sync;

import java.io.File;
import java.io.FilenameFilter;

class NewFileFilter implements FilenameFilter {

    final UpdateWorker updateWorker;

    NewFileFilter(UpdateWorker updateWorker) {
        this.updateWorker = updateWorker;
    }

    @Override
    public boolean accept(File dir, String name) {
        name = name.toLowerCase();

        return name.endsWith(".new");
    }
}
