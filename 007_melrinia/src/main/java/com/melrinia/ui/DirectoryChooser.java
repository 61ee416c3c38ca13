package com.melrinia.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * Folder chooser of GuiHelper.chooseDirectory: a JFileChooser drawn by the look and feel's
 * "DirectoryChooserUI" (a tree of folders) where the look and feel has one.
 */
public class DirectoryChooser extends JFileChooser {
    private static final String uiClassID = "DirectoryChooserUI";

    public DirectoryChooser(File selectedFile) {
        super(selectedFile);
    }

    @Override
    public String getUIClassID() {
        return UIManager.get(uiClassID) != null ? uiClassID : super.getUIClassID();
    }
}
