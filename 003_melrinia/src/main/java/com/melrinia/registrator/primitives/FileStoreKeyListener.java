/*
 * Key listener that reloads the file store field's key tables after each key release. It does so
 * only when the field is named "FirstFileName" or "SecondFileName" and its current text names an
 * existing file.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FileStoreKeyListener extends KeyAdapter {
    final FileStoreField fileField;

    FileStoreKeyListener(FileStoreField fileStoreField) {
        this.fileField = fileStoreField;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if((fileField.getName3().equals("FirstFileName") || fileField.getName3().equals("SecondFileName"))
                && fileField.isExistingFile(fileField.getValue2().toString())) {
            fileField.refreshKeyTables();
        }
    }
}
