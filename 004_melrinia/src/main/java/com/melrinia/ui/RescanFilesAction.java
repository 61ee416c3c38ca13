/*
 * Action that asks the owner dialog's file chooser to rescan its current directory, so its listing
 * picks up changes on disk.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RescanFilesAction extends AbstractAction {
  final FileChooserDialog owner;

  RescanFilesAction(FileChooserDialog owner) {
    this.owner = owner;
  }

  // -- Core

  public void actionPerformed(ActionEvent e) {
    owner.getFileChooser().rescanCurrentDirectory();
  }
}
