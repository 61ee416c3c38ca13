package com.melrinia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and the files with one extension ("dat" takes "keys.dat" and
 * "KEYS.DAT"); its description is what the chooser lists, and its text form.
 */
class ExtensionFileFilter extends FileFilter {
    private final String suffix;
    private final String description;

    ExtensionFileFilter(String extension, String description) {
        this.suffix = "." + extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(suffix);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
