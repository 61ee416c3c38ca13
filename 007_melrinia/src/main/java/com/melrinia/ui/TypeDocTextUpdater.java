/*
 * Runnable that puts the same bold document-type caption, with the given type appended when not
 * null, into both the header and file-name labels of the import dialog.
 */
package com.melrinia.ui;

class TypeDocTextUpdater
  implements Runnable
{

    TypeDocTextUpdater(ImportDialog importdialog, String s)
    {
        owner = importdialog;
        docType = s;
    }

    public void run()
    {
        String s = "<html><b>" + ImportDialog.message("typeDocText") + ":</b> ";
        // With a null type, both labels show only the bold caption and its colon.
        if(docType != null)
            s = s + docType;
        owner.headerLabel.setText(s);
        owner.fileNameLabel.setText(s);
    }

    final ImportDialog owner;
    final String docType;
}
