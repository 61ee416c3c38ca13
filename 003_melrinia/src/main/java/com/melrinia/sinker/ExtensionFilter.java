/*
 * Filters file names for a backup creator, accepting only non-directory names whose extension is a
 * key in its excludedExtensions map.
 */
package com.melrinia.sinker;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {
	final OfflineBackupCreator registry;

	ExtensionFilter(OfflineBackupCreator client) {
		this.registry = client;
	}

	@Override
	public boolean accept(File dir, String name) {
		File parent = new File(name);
		if (parent.isDirectory()) {
			return false;
		}
		int dot = name.lastIndexOf('.');
		// without a dot the whole name is looked up
		String ext = name.substring(dot + 1);
		// Matching is case-sensitive, because the extension is looked up unchanged.
		if( registry.excludedExtensions.containsKey(ext) ) {
			return true;
		} else {
			return false;
		}
	}

}
