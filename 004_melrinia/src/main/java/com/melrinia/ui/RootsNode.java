package com.melrinia.ui;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * The (hidden) root of the folder tree: its children are the roots of the file system.
 */
class RootsNode extends LazyTreeNode {

    final FileChooserDialog owner;
    private final FileSystemView view;

    RootsNode(FileChooserDialog owner, FileSystemView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    protected void loadChildren() {
        for (File root : view.getRoots()) {
            add(new DirectoryNode(owner, root));
        }
    }
}
