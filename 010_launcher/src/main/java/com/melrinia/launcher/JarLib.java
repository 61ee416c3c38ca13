package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Simple utility class that represents set of jar files
 * together for accessing their content.
 * 
 */
public class JarLib {
	private File[] files;

	public JarLib(File[] files) {
		// Copied so later changes to the caller's array do not alter which jars are searched.
		this.files = files.clone();
	}

	/**
	 * Retrieves data as byte array of file in files with specified name as if
	 * they are one single zip file.
	 * 
	 * @param filename
	 *            file name to retrieve
	 * @return file data if found, <code>null</code> if no such file found
	 *         or an I/O error occurred
	 */
	public byte[] getFileBytes(String filename) {
		try {
			// Jars are searched in array order and the first match wins, so an entry in an earlier
			// jar hides the same name in later ones.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Each lookup reopens and closes every jar up to the match; no handle is kept
				// between calls.
				ZipFile zf;
				try {
					zf = new ZipFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				try {
					ZipEntry entry = zf.getEntry(filename);
					if (entry == null) {
						continue; // goto next zip file
					}
					InputStream stream = zf.getInputStream(entry);
					try {
						// read all bytes from stream
						int expected = (int) entry.getSize();
						byte[] content = new byte[expected];
						for (int shift = 0; shift < expected; ) {
							int readed = stream.read(content, shift, expected - shift);
							if (readed < 0) {
								// On early end of stream the rest of the array stays zero-filled
								// and is still returned.
								break; 
							}
							shift += readed;
						}
						return content;
					} finally {
						stream.close();
					}
				} finally {
					zf.close();
				}
			}
			// file not found in any zip, return null
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
