/*
 * Tree model whose root is a RootsNode built from the owning chooser dialog and a file-system
 * view.
 */
package com.melrinia.ui;

import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeModel;

class FileTreeModel extends DefaultTreeModel
{
    final FileChooserDialog owner;

    public FileTreeModel(FileChooserDialog owner, FileSystemView fsv)
    {
        super(new RootsNode(owner, fsv), false);
        this.owner = owner;
    }
}
