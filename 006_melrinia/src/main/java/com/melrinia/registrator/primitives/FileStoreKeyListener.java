/*
 * Key listener for a store file-name field: after each key release it checks that the field is one
 * of two named file fields and that the typed name is valid, then notifies the field.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *         Class <code>FileStoreKeyListener</code> handle key release on store field.
 * 
 */
class FileStoreKeyListener extends KeyAdapter {

	final FileStoreField storeField;

	FileStoreKeyListener(FileStoreField storeField) {
		this.storeField = storeField;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Both names must match exactly, so a field with any other name never triggers
		// onStoreFileChanged.
		if ((storeField.getName().equals("FirstFileName") || //$NON-NLS-1$
				storeField.getName().equals("SecondFileName")) //$NON-NLS-1$
				&& storeField.isFileNameValid(storeField.getValue().toString()))
			storeField.onStoreFileChanged();
		
	}
}
