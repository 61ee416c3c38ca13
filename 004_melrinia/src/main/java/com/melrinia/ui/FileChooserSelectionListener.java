package com.melrinia.ui;

import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/** Listener for tree selection to specify for which files actions are enabled */
class FileChooserSelectionListener implements TreeSelectionListener {

	final FileChooserDialog chooser;

	FileChooserSelectionListener(FileChooserDialog chooser) {
		this.chooser = chooser;
	}
	
	 /**
	  * Refresh those buttons which should be enabled only when user selects the folder -
	  * <OK> button and <New Folder> button
	  */
	public void valueChanged(TreeSelectionEvent event)
	{
		// Disable actions when nothing is selected
		chooser.getApproveSelectionAction().setEnabled(chooser.tree.getSelectionCount() > 0);
		// Reset from the selection count first; the checks below then narrow this down for the
		// selected folder.
		chooser.getNewFolderAction().setEnabled(chooser.tree.getSelectionCount() > 0);
		chooser.updateActions();

		// Enable actions when something was selected - but then
		// check for extended rights for the folder to be selected.
		// If the folder is not suitable for creating new files or
		// writing files into the folder, actions should be disabled...
		TreePath path = chooser.tree.getSelectionPath();
		if (path != null) {
			// Every tree node is taken to be a DirectoryNode.
			File file = ((DirectoryNode) path.getLastPathComponent())
					.getFile();
			chooser.fileChooser.setCurrentDirectory(file);
			chooser.getNewFolderAction().setEnabled(file.canWrite());
			// Before Java 6 File.canExecute did not exist, so writability, or being the default
			// directory, is used in its place.
			boolean canExecute = isLegacyJava() ? (file.canWrite() ||
					file.equals(chooser.fileChooser.getFileSystemView().getDefaultDirectory()))
					: file.canExecute();
			chooser.getApproveSelectionAction().setEnabled(canExecute);
		}
	}

	/** Detects Java versions 1.4 and 1.5 by the java.version property */
	private boolean isLegacyJava()
	{
		// See if Java is old
		String javaVersion = System.getProperty("java.version");
		// A plain substring test, so any version string containing "1.4" or "1.5" counts as
		// legacy.
		if ((javaVersion != null)
				&& ((javaVersion.indexOf("1.5") != -1) || (javaVersion.indexOf("1.4") != -1)))
			return true;
		return false;
	}
}
