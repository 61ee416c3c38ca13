/*
 * Creates a folder in the file chooser's current directory. The system look and feel is switched
 * in while the dialogs are shown, and the previous look and feel is restored in finally.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

class NewFolderAction
    extends AbstractAction
{
    final DirectoryChooserUI owner;

    NewFolderAction(DirectoryChooserUI owner)
    {
        super();

        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JFileChooser chooser = owner.getFileChooser();

        File currentDirectory = chooser.getCurrentDirectory();

        // The current look and feel is saved so finally can restore it after an early return or an
        // exception.
        LookAndFeel savedLAF = UIManager.getLookAndFeel();

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // If the directory cannot be written, an error dialog is shown and the method returns;
            // the finally block still runs.
            if (!currentDirectory.canWrite()) {
                JOptionPane.showMessageDialog(chooser,
                                              UIManager.getString("DirectoryChooser.cantCreateFolderHere"),
                                              UIManager.getString("DirectoryChooser.cantCreateFolderHere.title"),
                                              JOptionPane.ERROR_MESSAGE);

                return;
            }

            String folderName = JOptionPane.showInputDialog(chooser,
                                                            UIManager.getString("DirectoryChooser.enterFolderName"),
                                                            owner.newFolderDialogTitle, JOptionPane.QUESTION_MESSAGE);

            // A null result means the user cancelled the dialog.
            if (folderName != null) {
                File newDir = new File(currentDirectory, folderName);

                // mkdir returns false when the folder already exists or cannot be created, and
                // both cases show the failure dialog.
                if (newDir.mkdir()) {
                    // The selection follows the chooser's mode: a one-element array under
                    // multi-selection, otherwise a single file.
                    if (chooser.isMultiSelectionEnabled()) {
                        chooser.setSelectedFiles(new File[] {
                                newDir
                            });
                    } else {
                        chooser.setSelectedFile(newDir);
                    }

                    // The directory is rescanned so the new folder appears in the listing.
                    chooser.rescanCurrentDirectory();
                } else {
                    JOptionPane.showMessageDialog(chooser,
                                                  UIManager.getString("DirectoryChooser.createFolderFailed"),

                                                  UIManager.getString("DirectoryChooser.createFolderFailed.title"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception ex) {
            // Every checked exception, including failures in setLookAndFeel, is wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            try {
                // Failures while restoring the look and feel are ignored.
                UIManager.setLookAndFeel(savedLAF);
            } catch (Exception ex) {
            }
        }
    }
}
