/*
 * Tree expansion listener for the file chooser dialog. Collapsing does nothing. Expanding a
 * DirectoryNode asks the dialog to load that node only when the dialog's lazyLoading flag is set
 * and the node's isLoaded reports true.
 */
package com.melrinia.ui;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class TreeExpansionHandler implements TreeExpansionListener {
  final FileChooserDialog dialog;

  TreeExpansionHandler(FileChooserDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void treeCollapsed(TreeExpansionEvent event) {
  }

  @Override
  public void treeExpanded(TreeExpansionEvent event) {
    if (event.getPath() != null) {
      Object expanded = event.getPath().getLastPathComponent();
      if (expanded instanceof DirectoryNode && dialog.lazyLoading) {
        if ( ( (DirectoryNode) expanded).isLoaded()) {
          dialog.loadNode((DirectoryNode) expanded);
        }
      }
    }
  }
}
