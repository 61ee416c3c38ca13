/*
 * Accepts file names ending in ".new", ignoring letter case, in any directory.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FilenameFilter;

class NewFileFilter implements FilenameFilter {
	final UpdateWorker owner;

	NewFileFilter(UpdateWorker owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".new");
	}
}
