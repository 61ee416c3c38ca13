/*
 * Tree node for a directory chooser whose children are filled on demand with the subdirectories of
 * its File, as listed by the chooser's FileSystemView. Until loaded, a node reports it is not a
 * leaf, so the tree can offer to expand it. Loading lists files with the chooser's hidden-file
 * setting, keeps only directories and adds them sorted by path. Nodes show the system display name
 * of their file, and reset tells the chooser's tree model that the structure changed.
 */
package com.melrinia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultTreeModel;

class FileEntry extends LazyTreeNode implements java.lang.Comparable {

    final DirectoryChooserUI chooser;

    public FileEntry(DirectoryChooserUI c, File f) {
        super(f);
        chooser = c;
    }

    /**
     * Navigable only while still unloaded and neither a floppy drive nor a file-system root.
     */
    public boolean isNavigable() {

        return !isLoaded() &&
               !chooser.fileChooser.getFileSystemView().isFloppyDrive(getFile()) &&
               !chooser.fileChooser.getFileSystemView().isFileSystemRoot(getFile());
    }

    @Override
    public boolean isLeaf() {

        if (!isLoaded()) {
            return false;
        }

        return super.isLeaf();
    }

    @Override
    protected void loadChildren() {

        FileEntry[] children = listSubdirectories();

        for (int i = 0; i < children.length; i++) {
            add(children[i]);
        }
    }

    private FileEntry[] listSubdirectories() {

        File[] list = chooser.fileChooser.getFileSystemView().getFiles(getFile(),
            chooser.fileChooser.isFileHidingEnabled());

        ArrayList dirs = new ArrayList();

        if (list != null) {
            for (int i = 0, n = list.length; i < n; i++) {
                if (list[i].isDirectory()) {
                    dirs.add(new FileEntry(chooser, list[i]));
                }
            }
        }

        FileEntry[] result = (FileEntry[]) dirs.toArray(new FileEntry[0]);

        Arrays.sort(result);

        return result;
    }

    public File getFile() {

        return (File) getUserObject();
    }

    @Override
    public String toString() {

        return chooser.fileChooser.getFileSystemView().getSystemDisplayName( (File) getUserObject());
    }

    @Override
    public int compareTo(Object o) {

        // Anything that is not a FileEntry orders after this node.
        if (! (o instanceof FileEntry)) {
            return 1;
        }

        return getFile().compareTo(((FileEntry) o).getFile());
    }

    @Override
    public void reset() {

        super.reset();

        ( (DefaultTreeModel) chooser.tree.getModel()).nodeStructureChanged(this);
    }
}
