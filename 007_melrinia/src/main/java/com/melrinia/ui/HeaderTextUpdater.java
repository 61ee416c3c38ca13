/*
 * Runnable that puts the same bold-prefixed HTML text on both the import dialog's detail and
 * format labels; a null text leaves only the prefix.
 */
package com.melrinia.ui;

class HeaderTextUpdater implements Runnable {
    final String text;
    final ImportDialog importDialog;

    HeaderTextUpdater(ImportDialog importDialog1, String s) {
        importDialog = importDialog1;
        text = s;
    }

    public void run() {
        String s = "<html><b>" + ImportDialog.message("formatDocText") + ":</b> ";
        if (text != null) {
            s = s + text;
        }
        importDialog.detailLabel.setText(s);
        importDialog.formatLabel.setText(s);
    }
}
