/*
 * Swing action that makes a new folder in the file chooser's current directory, taking the chooser
 * from the owning FileTree. It checks that the directory is writable, asks for a name, and creates
 * the folder. It then selects the new folder and rescans so the chooser lists it. Each failure is
 * shown in an error dialog whose texts come from UIManager.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

class CreateFolderAction extends AbstractAction {
    final FileTree owner;

    CreateFolderAction(FileTree owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        JFileChooser fileChooser = owner.getFileChooser();
        File currentDirectory = fileChooser.getCurrentDirectory();

        try {
            if (!currentDirectory.canWrite()) {
                JOptionPane.showMessageDialog(fileChooser,
                        UIManager.getString("DirectoryChooser.cantCreateFolderHere"),
                        UIManager.getString("DirectoryChooser.cantCreateFolderHere.title"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            String folderName = JOptionPane.showInputDialog(fileChooser,
                    UIManager.getString("DirectoryChooser.enterFolderName"),
                    owner.newFolderTitle, JOptionPane.QUESTION_MESSAGE);
            // A cancelled prompt yields null, and nothing happens.
            if (folderName != null) {
                File file = new File(currentDirectory, folderName);
                // mkdir returns false when the folder already exists or cannot be made, which
                // leads to the error dialog below.
                if (file.mkdir()) {
                    // Selection goes through the setter that matches the chooser's selection mode.
                    if (fileChooser.isMultiSelectionEnabled())
                        fileChooser.setSelectedFiles(new File[]{file});
                    else fileChooser.setSelectedFile(file);

                    fileChooser.rescanCurrentDirectory();
                } else {
                    JOptionPane.showMessageDialog(fileChooser,
                            UIManager.getString("DirectoryChooser.createFolderFailed"),
                            UIManager.getString("DirectoryChooser.createFolderFailed.title"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e) {
            // Any exception, checked or not, escapes wrapped as a RuntimeException.
            throw new RuntimeException(e);
        }

    }
}
