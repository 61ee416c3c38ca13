/*
 * Swing action that refreshes the file tree and then approves the chooser's selection; it starts
 * disabled, so other code must enable it before it can fire.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApproveSelectionAction extends AbstractAction {
    final FileTree fileTree;

    public ApproveSelectionAction(FileTree fileTree1) {
       fileTree = fileTree1;
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent actionevent) {
        fileTree.refresh();
        fileTree.chooser.approveSelection();
    }
}
