/*
 * Keeps a file tree's approve and new-folder actions in step with the selection. Both are first
 * enabled only when something is selected, then refined by the selected file's permissions. The
 * chooser's current directory also follows the selected file.
 */
package com.melrinia.ui;

import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class FileTreeSelectionListener implements TreeSelectionListener {
	final FileTree fileTree;
	
	FileTreeSelectionListener(FileTree fileTree) {
		this.fileTree = fileTree;
	}
	
	public void valueChanged (TreeSelectionEvent e)
	{
		fileTree.getApproveSelectionAction().setEnabled(fileTree.tree.getSelectionCount () > 0);
		fileTree.getNewFolderAction ().setEnabled(fileTree.tree.getSelectionCount () > 0);
		fileTree.updateSelectionState();
		TreePath path = fileTree.tree.getSelectionPath ();
		if (path != null)
		{
			File file = ((FileItem)path.getLastPathComponent ()).getFile();
			fileTree.chooser.setCurrentDirectory (file);
			fileTree.getNewFolderAction ().setEnabled (file.canWrite());
			boolean allowed;
			// On old runtimes the approve check uses writability or the default directory.
			// Otherwise it uses canExecute, which for a directory means it can be entered.
			if (isOldJava())
			{
				allowed =  file.canWrite() || file.equals(fileTree.chooser.getFileSystemView ().getDefaultDirectory());
			}
			else
			{
				allowed =  file.canExecute();
			}
			fileTree.getApproveSelectionAction ().setEnabled (allowed);
		}
	}

	 private boolean isOldJava ()
	 {
		 String version = System.getProperty("java.version");
		 // This is a substring match, so a version string that contains 1.4 or 1.5 anywhere counts
		 // as old.
		 if (version != null && (version.indexOf ("1.5") != -1 || version.indexOf ("1.4") != -1))
			 return true;
		 return false;
	 }
	
}
