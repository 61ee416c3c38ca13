package com.melrinia.sinker.update;

import com.melrinia.sinker.core.JeevesOrm;

/**
 * Part of file for download.
 */
public class DownloadFilePart extends JeevesOrm {


	/**
	 * Part of File
	 */
	public String filePath;
	public String fileId;
	/**
	 * Length of the whole file, held as int.
	 */
	public int    fileLength; // File Length
	public int serverByteCount;
}
