/*
 * Finds a native library by name and loads it from a fresh copy in the temp directory. loadLibrary
 * scans each java.library.path directory for name.dll or libname.so and copies the first match to
 * a new tmp file named after the library plus a counter. It loads that copy with System.load, then
 * deletes every tmp file that starts with the library name.
 */
package com.melrinia.jni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;

public class Utils {
	public static void loadLibrary(String name) {
		String vendor = System.getProperty("java.vendor");
		// On a Microsoft VM the plain system loader is used and no copy is made.
		if (vendor.indexOf("Microsoft") != -1) {
			System.loadLibrary(name);
			return;
		}
		// not a Microsoft VM
		String path = System.getProperty("java.library.path");
		StringTokenizer tokens = new StringTokenizer(path, File.pathSeparator);
		while (tokens.hasMoreTokens()) {
			File dir = new File(tokens.nextToken());
			String[] list = dir.list(new LibraryNameFilter(name));
			if (list != null && list.length != 0) {
				try {
					loadLibrary(name, new File(dir, list[0]));
					return;
				} catch (IOException x) {
					// An I/O error while copying stops the search instead of trying the next
					// directory.
					throw new UnsatisfiedLinkError("" + x);
				}
			}
		}
		throw new UnsatisfiedLinkError(name);
	}

	private static void loadLibrary(String libraryName, File libraryPath)
			throws IOException {
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		File tempFile = createTmpFile(tempDir, libraryName);
		// createNewFile returns false when the name is taken, so the counter is bumped until an
		// unused name turns up.
		while (!tempFile.createNewFile())
			tempFile = createTmpFile(tempDir, libraryName);
		// Removes write permission for everyone, then gives it back to the owner only.
		tempFile.setWritable(false, false);
		tempFile.setWritable(true, true);
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				libraryPath));
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(tempFile));
		byte b[] = new byte[1024];
		int n;
		while ((n = in.read(b)) >= 0)
			out.write(b, 0, n);
		out.flush();
		out.close();
		in.close();
		System.load(tempFile.getAbsolutePath());
		// This runs after System.load, so the copy just loaded also matches the filter and is
		// deleted along with copies left by earlier runs.
		deleteTmpFiles(tempDir, libraryName);
	}

	private static File createTmpFile(File tmpDir, String libraryName) {
		if (counter == -1) {
			// The first call seeds the counter with a random value from 0 to 65535, and later
			// names count up from it; e.g. seed 41 gives bjnidisp42.tmp.
			counter = new Random().nextInt() & 0xffff;
		}
		counter++;
		return new File(tmpDir, libraryName + Integer.toString(counter)
				+ ".tmp");
	}

	private static void deleteTmpFiles(File tmpDir, String libraryName) {
		String files[] = tmpDir.list(new TmpFileFilter(libraryName));
		for (int i = 0; i < files.length; i++) {
			new File(tmpDir, files[i]).delete();
		}
	}

	private static int counter = -1;

	static final class LibraryNameFilter implements FilenameFilter {
		private String dllName;

		private String soName;

		public final boolean accept(File dir, String name) {
			return name.equals(dllName) || name.equals(soName);
		}
		
		public LibraryNameFilter(String name) {
			dllName = name + ".dll";
			soName = "lib" + name + ".so";
		}
	}

	static final class TmpFileFilter implements FilenameFilter {

		private String prefix;

		public final boolean accept(File dir, String name) {
			return name.startsWith(prefix) && name.endsWith(".tmp");
		}

		public TmpFileFilter(String prefix) {
			this.prefix = prefix;
		}
	}

}
