package com.melrinia.sinker;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the backup archives in the backup folder: the files OfflineBackupCreator writes as
 * &lt;version&gt;_&lt;yyyyMMddHHmm&gt;.zip.
 */
class ZipNameFilter implements FilenameFilter {
	final BackupRestorer restorer;

	ZipNameFilter(BackupRestorer restorer) {
		this.restorer = restorer;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".zip") && new File(dir, name).isFile();
	}
}
