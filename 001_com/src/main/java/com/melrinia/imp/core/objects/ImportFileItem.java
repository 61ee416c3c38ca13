/*
 * Pairs the name a file had when it was supplied with the File it was saved as in the temp folder;
 * ImportFlow builds one for each session.
 */
package com.melrinia.imp.core.objects;

import java.io.File;
import java.io.Serializable;

public class ImportFileItem implements Serializable {

    private String originalFileName;
    private File importFile;

    public ImportFileItem(String originalFileName, File importFile) {
        this.originalFileName = originalFileName;
        this.importFile = importFile;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public File getImportFile() {
        return importFile;
    }
}
