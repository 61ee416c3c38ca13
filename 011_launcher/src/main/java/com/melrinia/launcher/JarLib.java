/*
 * Keeps canonical jar files and searches their entries in list order. getFileBytes returns the
 * bytes of the first jar that has the entry, and getResources returns a jar URL for every jar that
 * has it. Each call opens and closes every zip again, so the file array is the only shared state.
 */
package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarLib {
	private File[] files;
	
	public JarLib(Vector v) {
		files = new File[v.size()];
		for (int i = 0; i < v.size(); i++) {
			try {
				// Canonical paths make the URLs built in getResources absolute.
				File f = new File(((File)v.elementAt(i)).getCanonicalPath());
				files[i] = f;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	public byte[] getFileBytes(String path) {
		try {
			for (int j = 0; j < files.length; j++) {
				File file = files[j]; 
				ZipFile zf;
				try {
					// A jar that cannot be opened is skipped, and the search goes on to the next
					// one.
					zf = new ZipFile(file);
				} catch (IOException ex) {
					ex.printStackTrace();
					continue;
				}
				try {
					ZipEntry entry = zf.getEntry(path);
					if (entry == null) {
						continue;
					}
					InputStream in = zf.getInputStream(entry);
					try {
						// The buffer is sized from the entry's stated size. The loop covers short
						// reads, e.g. a 5000-byte entry read as 4096 and then 904 bytes.
						int size = (int) entry.getSize();
						byte[] buf = new byte[size];
						int n;
						int pos = 0;
						// read until the buffer is full or the stream ends
						while (pos < size && (n = in.read(buf, pos, size - pos)) >= 0) {
							pos += n;
						}
						return buf;
					}
					finally {
						in.close();
					}
				} finally {
					zf.close();
				}
			}
			// Null means no jar has the entry, and the class loader then falls back to its
			// superclass.
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Collection getResources(String path) throws IOException{
		Collection urls = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			ZipFile zf;
			try {
				zf = new ZipFile(file);
			} catch (IOException ex) {
				ex.printStackTrace();
				continue;
			}
			try {
				ZipEntry entry = zf.getEntry(path);
				if (entry != null)
					urls.add(new URL("jar", "", file.toURI().toURL().toString() + "!/" + path));
			} finally {
				zf.close();
			}
		}
		return urls;
	}
}
