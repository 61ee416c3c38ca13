package com.melrinia.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultTreeModel;

/**
 * A tree node that displays a file together with its system friendly name---using
 * the file system view of the owning tree's chooser---and that knows how to load
 * its subdirectories.
 */
class FileItem extends FileNode implements Comparable {
    final FileTree context;

    public FileItem(FileTree ftree, File file) {
        super(file);

        this.context = ftree;
    }

    /**
     * Works out whether the {@link File} object wrapped by
     * this node is a modifiable directory. The file must be non-null, this node
     * must not be loaded yet, the file must be neither a floppy drive nor a file
     * system root, and it must be writable.
     *
     * @return true if the file represents a modifiable directory, false
     *         otherwise
     */
    public boolean isWritableDirectory() {
        final File file = getFile();

        return (file != null) && (!this.isLoaded())
        && (!context.chooser.getFileSystemView().isFloppyDrive(file))
        && (!context.chooser.getFileSystemView().isFileSystemRoot(file))
                && file.canWrite();
    }

    @Override
    public boolean isLeaf() {
        // An unloaded node always reports itself as a branch, so the tree shows an expand handle
        // before its subdirectories have been listed.
        if (!this.isLoaded()) {
            return false;
        }
        return super.isLeaf();
    }

    @Override
    protected void loadChildren() {
        final FileItem[] children = listSubdirectories();
        for (final FileItem child : children) {
            add(child);
        }
    }

    /**
     * Basically, list the children of the given node. In this case only the
     * subdirectories
     */
    private FileItem[] listSubdirectories() {
        // A null listing from the file system view is treated as having no children, so an
        // unreadable directory still loads as an empty node.
        final File[] files = context.chooser.getFileSystemView().getFiles(this.getFile(),
                context.chooser.isFileHidingEnabled());
        final ArrayList list = new ArrayList();
        if (files != null) {
            for (int i = 0, l = files.length; i < l; i++) {
                if (files[i].isDirectory()) {
                    list.add(new FileItem(context, files[i]));
                }
            }
        }
        final FileItem[] children = (FileItem[]) list.toArray(new FileItem[0]);
        // Sorting uses compareTo, so children appear in File path order rather than display-name
        // order.
        Arrays.sort(children);
        return children;
    }

    /**
     * Returns the file wrapped by this node, or null if none is set.
     */
    public File getFile() {
        return (File) this.getUserObject();
    }

    /**
     * Get the system display name for this file
     */
    @Override
    public String toString() {
        return context.chooser.getFileSystemView().getSystemDisplayName((File) this.getUserObject());
    }

    /**
     * Compare one file item against another
     *
     * @param o
     *            object to be compared to - should be a FileItem
     */
    public int compareTo(Object o) {
        if (!(o instanceof FileItem)) {
            // This ordering places every FileItem after any other kind of object.
            return 1; // We are not less than a non FileItem object
        }
        return this.getFile().compareTo(((FileItem) o).getFile());
    }

    /**
     * Reload the subdirectories of this item
     */
    @Override
    public void refresh() {
        super.refresh();
        ((DefaultTreeModel) context.tree.getModel()).nodeStructureChanged(this);
    }
}
