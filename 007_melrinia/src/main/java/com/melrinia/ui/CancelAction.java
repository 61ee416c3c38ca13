/*
 * Swing action for a cancel button: it marks the import dialog busy, disables itself so it fires
 * only once, and retitles the dialog with a cancel notice.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {

    final ImportDialog dialog;

    public CancelAction(ImportDialog i) {
        dialog = i;
        putValue(NAME, ImportDialog.message("cancelButtonText"));
    }

    public void actionPerformed(ActionEvent e) {
        dialog.setBusy(true);
        setEnabled(false);
        dialog.setTitleLater(ImportDialog.message("cancelInfoMsg"));
    }
}
