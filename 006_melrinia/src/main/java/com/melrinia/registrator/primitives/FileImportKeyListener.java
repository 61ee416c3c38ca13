package com.melrinia.registrator.primitives;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *         Class <code>FileImportKeyListener</code> handle key release on import field.
 * 
 */
class FileImportKeyListener extends KeyAdapter {

	final FileImportField importField;

	FileImportKeyListener(FileImportField importField) {
		this.importField = importField;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Reacts only on the ImportFileName field, and only when the typed name passes
		// isExistingFile.
		if (importField.getName3().equals("ImportFileName") && importField.isExistingFile(importField.getValue2().toString()))
			importField.fillTableFromKeystore();
	}
}
