package com.melrinia.security.token;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Loads a native library by copying it to the temp directory first and loading the copy. Unlike
 * Utils, the file name depends on the OS.
 */
public class AuthorNativeLoader {

	/**
	 * Загружает нативную библиотеку
	 * 
	 * @param name наименование нативной библиотеки
	 */
	public static void load(String name) {
		final String vendor = System.getProperty("java.vendor");
		if (vendor.indexOf("Microsoft") != -1) {
			System.loadLibrary(name);
			return;
		}
		// not a Microsoft VM
		final String path = System.getProperty("java.library.path");
		final StringTokenizer tokens = new StringTokenizer(path,
				File.pathSeparator);
		// Directories are searched in path order. The first one that holds the exact platform file
		// name is used.
		while (tokens.hasMoreTokens()) {
			final File dir = new File(tokens.nextToken());
			final String[] list = dir.list(new LibraryNameFilter(name));
			if (list != null && list.length != 0) {
				try {
					copyAndLoad(name, new File(dir, list[0]));
					return;
				} catch (final IOException x) {
					// An IOException during the copy becomes UnsatisfiedLinkError, so callers only
					// see link errors.
					throw new UnsatisfiedLinkError(x.getMessage());
				}
			}
		}
		throw new UnsatisfiedLinkError(name
				+ " not found in java.library.path");
	}

	/**
	 * @param libraryName имя нативной библиотеки
	 * @param libraryPath путь к библиотеке
	 * @throws IOException ошибка ввода/вывода
	 */
	private static void copyAndLoad(String libraryName, File libraryPath)
			throws IOException {
		final File tempDir = new File(System.getProperty("java.io.tmpdir"));
		// The copy gets a new, unpredictable name that starts with libraryName and ends in .tmp,
		// created only for this process, so repeated loads do not overwrite a file that is already mapped.
		File tempFile = Files.createTempFile(tempDir.toPath(), libraryName, ".tmp").toFile();
		final InputStream in = new BufferedInputStream(new FileInputStream(
				libraryPath));
		final OutputStream out = new BufferedOutputStream(
				new FileOutputStream(tempFile));
		final byte[] b = new byte[1024];

		int n;
		while ((n = in.read(b)) >= 0) {
			out.write(b, 0, n);
		}
		out.flush();
		out.close();
		in.close();
		// The copy is loaded only after both streams are flushed and closed, so the loader reads a
		// complete file.
		System.load(tempFile.getAbsolutePath());
		// Removes every temp file that starts with libraryName and ends in .tmp, including copies
		// left by earlier runs.
		deleteTempFiles(tempDir, libraryName);
	}

	private static int counter = -1;

	/**
	 * @param tmpDir temp directory
	 * @param libraryName наименование библиотеки
	 * @return temp file
	 */
	private static File createTmpFile(File tmpDir, String libraryName) {
		// The random start in 0..65535 lowers the chance of name clashes with other processes that
		// use the same temp directory.
		if (counter == -1) {
			counter = new Random().nextInt() & 0xffff;
		}
		counter++;
		return new File(tmpDir, libraryName + Integer.toString(counter)
				+ ".tmp");
	}

	/**
	 * @param tmpDir temp directory
	 * @param libraryName наименование библиотеки
	 */
	private static void deleteTempFiles(File tmpDir, String libraryName) {
		final String files[] = tmpDir.list(new TmpFileFilter(libraryName));
		for (int i = 0; i < files.length; i++) {
			new File(tmpDir, files[i]).delete();
		}
	}

	static final class LibraryNameFilter implements FilenameFilter {
		private String fileName;

		public LibraryNameFilter(String libraryName) {
			String fullLibName = null;
			// Windows uses name.dll, Mac uses libname.dylib, and everything else, including a
			// missing os.name, uses libname.so.
			final String os = System.getProperty("os.name");
			if (os != null && os.startsWith("Windows")) {
				fullLibName = libraryName + ".dll";
			}
			else if (os != null && os.startsWith("Mac")) {
				fullLibName = "lib" + libraryName + ".dylib";
			}
			else {
				fullLibName = "lib" + libraryName + ".so";
			}

			fileName = fullLibName;
		}

		@Override
		public final boolean accept(File dir, String name) {
			return name.equals(fileName);
		}
	}

	static final class TmpFileFilter implements FilenameFilter {

		private String prefix;

		public TmpFileFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public final boolean accept(File dir, String name) {
			return name.startsWith(prefix) && name.endsWith(".tmp");
		}
	}

}
