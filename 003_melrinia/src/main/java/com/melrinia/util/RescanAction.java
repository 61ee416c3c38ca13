/*
 * Swing action that makes the owner's file chooser rescan its current directory.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RescanAction
    extends AbstractAction {
  final DirectoryChooserUI owner;

  RescanAction(DirectoryChooserUI owner) {
    super();
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.getFileChooser().rescanCurrentDirectory();
  }
}
