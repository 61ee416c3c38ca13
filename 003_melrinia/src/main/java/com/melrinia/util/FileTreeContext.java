/*
 * Holds a FileEntry and a JTree together in two mutable fields.
 */
package com.melrinia.util;

import javax.swing.JTree;

final class FileTreeContext {

    FileEntry fileView;
    JTree tree;

    public FileTreeContext(FileEntry fileView, JTree tree) {
        this.fileView = fileView;
        this.tree = tree;
    }

}
