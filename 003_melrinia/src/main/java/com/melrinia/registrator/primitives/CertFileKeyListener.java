/*
 * Key listener that, after each key release, tells the certificate import field its file changed,
 * but only when that field's name3 is "CertFileName".
 */
package com.melrinia.registrator.primitives;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class CertFileKeyListener extends KeyAdapter {
    final CertImportField certField;

    CertFileKeyListener(CertImportField certImportField) {
        this.certField = certImportField;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (certField.getName3().equals("CertFileName")) {
            certField.onFileChanged();
        }
    }
}
