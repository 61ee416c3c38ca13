/*
 * Key listener that refills the import field's table from the keystore after each key release. It
 * does so only when the field is named "ImportFileName" and its typed text names an existing file.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ImportFileKeyListener extends KeyAdapter {
    final FileImportField importField;

    ImportFileKeyListener(FileImportField fileImportField) {
        this.importField = fileImportField;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (importField.getName3().equals("ImportFileName")
                && importField.isExistingFile(importField.getValue2().toString()) ) {
            importField.fillTableFromKeystore();
        }
    }
}
