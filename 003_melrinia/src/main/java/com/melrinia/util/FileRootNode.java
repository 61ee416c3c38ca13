/*
 * Serves as the lazily loaded root of a directory tree. When loaded, its children are the file
 * system view's roots, sorted, each wrapped in an entry that shares the chooser model.
 */
package com.melrinia.util;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileSystemView;

class FileRootNode extends LazyTreeNode {
final DirectoryChooserUI model;

public FileRootNode(DirectoryChooserUI model, FileSystemView fsv) {
 super(fsv);
 this.model = model;
}


@Override
protected void loadChildren() {
 File[] roots = ((FileSystemView)getUserObject()).getRoots();
 // If getRoots yields null, the node simply gets no children.
 if (roots != null) {
   Arrays.sort(roots);
   for (int i = 0, length = roots.length; i < length; i++) {
     add(new FileEntry(model, roots[i]));
   }
 }
}

@Override
public String toString() {
 return "/";
}
}
