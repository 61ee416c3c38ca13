/*
 * Lazily loaded folder node for a file chooser's directory tree. Children are listed through the
 * chooser's file system view only when the tree asks for them. Only subdirectories are kept, and
 * they are sorted by path. All nodes share the owning dialog: they read its chooser for listing,
 * the hidden-file setting and display names, and they use its tree model for change notifications.
 */
package com.melrinia.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

class DirectoryNode
  extends LazyTreeNode
  implements Comparable
{
  final FileChooserDialog owner;

  public DirectoryNode(FileChooserDialog owner, File folder)
  {
    super(folder);
    this.owner = owner;
  }

  public boolean isWritableDirectory()
  {
    File folder = getFile();
    return (folder != null)
      && !isLoaded()
      && !owner.fileChooser.getFileSystemView().isFloppyDrive(folder)
      && !owner.fileChooser.getFileSystemView().isFileSystemRoot(folder)
      && folder.canWrite();
  }

  @Override
  public boolean isLeaf()
  {
    // Until its children are loaded, a node claims to have children, so the tree shows an expand
    // handle without touching the disk.
    if (!isLoaded())
    {
      return false;
    } else
    {
      return super.isLeaf();
    }
  }

  @Override
  protected void loadChildren()
  {
    for (DirectoryNode child : listSubdirectories())
    {
      add(child);
    }
  }

  private DirectoryNode[] listSubdirectories()
  {
    // Hidden entries are dropped when the chooser hides files; plain files are filtered out below,
    // and a null listing yields no children.
    File[] files = owner.fileChooser.getFileSystemView().getFiles(getFile(), owner.fileChooser.isFileHidingEnabled());
    List<DirectoryNode> subDirNodes = new ArrayList<DirectoryNode>();

    if (files != null)
    {
      for (int i = 0, length = files.length; i < length; i++)
      {
        if (files[i].isDirectory())
        {
          subDirNodes.add(new DirectoryNode(owner, files[i]));
        }
      }
    }

    DirectoryNode[] subDirs = subDirNodes.toArray(new DirectoryNode[0]);
    Arrays.sort(subDirs);
    return subDirs;
  }

  public File getFile()
  {
    return (File)getUserObject();
  }

  @Override
  public String toString()
  {
    return owner.fileChooser.getFileSystemView().getSystemDisplayName((File)getUserObject());
  }

  @Override
  public int compareTo(Object other)
  {
    // Any object that is not a DirectoryNode ranks below this node, so this node sorts after it.
    if (!(other instanceof DirectoryNode))
    {
      return 1;
    } else
    {
      return getFile().compareTo(((DirectoryNode)other).getFile());
    }
  }

  @Override
  public void reset()
  {
    super.reset();
    ((DefaultTreeModel)owner.tree.getModel()).nodeStructureChanged(this);
  }
}
