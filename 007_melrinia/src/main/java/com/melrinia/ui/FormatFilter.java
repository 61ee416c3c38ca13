package com.melrinia.ui;

import com.melrinia.ibank.export.ExportFormat;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of an exchange format named as the scripts name it ("1C", "CSV",
 * "iBank2"): folders and the files with the format's extension, listed under the format's name.
 */
class FormatFilter extends FileFilter {
    private final String name;
    private final String suffix;

    FormatFilter(String name) {
        this.name = name;
        this.suffix = "." + ExportFormat.fromName(name).getExtension();
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(suffix);
    }

    @Override
    public String getDescription() {
        return name;
    }
}
