/*
 * Handles a save action by asking the user for a target file and printing the owner's job into it
 * as RTF. The owner's print settings supply the suggested name and receive the chosen path under
 * "file" before PrintJob2 runs with them.
 */
package com.melrinia.ui;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveFileListener implements ActionListener {
    final DialogController owner;

    SaveFileListener(final DialogController owner) {
        this.owner = owner;
    }

    public void actionPerformed(final ActionEvent e) {
        String fileName = null;
        if (owner.printSettings.keySet().contains("name"))
            fileName = owner.printSettings.getProperty("name");
        owner.fileDialog.setMode(FileDialog.SAVE);
        // An absent or blank "name" suggests new-file.rtf; a name of "report" suggests report.rtf.
        owner.fileDialog.setFile((fileName == null ||
                fileName.trim().length() == 0) ?
                "new-file.rtf" : fileName + ".rtf");
        owner.fileDialog.setLocationRelativeTo(null);
        owner.fileDialog.setVisible(true);
        String resultName = owner.fileDialog.getFile();
        // getFile returns null when the dialog was cancelled, in which case nothing is stored or
        // printed.
        if (resultName != null) {
            String directoryName = owner.fileDialog.getDirectory();
            // getFile holds only the bare file name, so the directory is prepended to form the
            // full path.
            if (directoryName != null)
                resultName = directoryName + resultName;
            owner.printSettings.put("file", resultName);
            new PrintJob2(owner.context, owner.fileName,
                    owner.jobName, owner.printSettings).print();
        }
    }
}
