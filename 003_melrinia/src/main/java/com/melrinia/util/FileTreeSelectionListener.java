/*
 * Keeps a directory chooser's approve and new-folder actions in step with the tree selection, and
 * makes the selected entry the chooser's current directory.
 */
package com.melrinia.util;

import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class FileTreeSelectionListener implements TreeSelectionListener {
  final DirectoryChooserUI ui;

  FileTreeSelectionListener(DirectoryChooserUI ui) {
    this.ui = ui;
  }

  public void valueChanged(TreeSelectionEvent event) {
    // Both actions are first enabled for any selection. When there is a path, they are then
    // overridden by the checks on the selected file.
    ui.getApproveSelectionAction().setEnabled(ui.tree.getSelectionCount() > 0);
    ui.getNewFolderAction().setEnabled(ui.tree.getSelectionCount() > 0);
    ui.updateActions();
    TreePath path = ui.tree.getSelectionPath();
    if (path != null) {
      FileEntry entry = (FileEntry) path.getLastPathComponent();
      File file = entry.getFile();
      ui.chooser.setCurrentDirectory(file);
      ui.getNewFolderAction().setEnabled(file.canWrite());
      // On runtimes whose version string contains "1.4" or "1.5", where File.canExecute is
      // unavailable, approval needs a writable directory or the default directory.
      boolean approvable = isLegacyJava()
              ? file.canWrite() || file.equals(ui.chooser.getFileSystemView().getDefaultDirectory())
              : file.canExecute();
      ui.getApproveSelectionAction().setEnabled(approvable);
    }
  }

  private boolean isLegacyJava() {
    String version = System.getProperty("java.version");
    if (version == null || version.indexOf("1.5") == -1 && version.indexOf("1.4") == -1)
      return false;
    return true;
  }
}
