/*
 * Reads a file one line at a time without loading it whole. The reader opens on the first hasLine
 * or nextLine call, and hasLine pre-reads a single line into a one-slot buffer that nextLine
 * returns and then clears. With a byte limit, the file passes through LimitedInputStream, which
 * ends the stream early, so a line cut by the limit comes back shortened.
 */
package com.melrinia.imp.core.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Итератор по строкам файла с возможностью ограничения количества читаемых байтов
 * 
 *
 */
public class LineIterator implements AutoCloseable {
	private final File file;
	private final String encoding;
	private BufferedReader reader;
	private String line;
	private int limitBytes;

	public LineIterator(File file, String encoding) {
		// -1 means no byte limit.
		this(file, encoding, -1);
	}

	public LineIterator(File file, String encoding, int limitBytes) {
		this.file = file;
		this.encoding = encoding;
		this.limitBytes = limitBytes;
	}

	public boolean hasLine() throws IOException {
		// Calling this again does not advance, because a buffered line stays until nextLine takes
		// it.
		return line != null || readNext();
	}

	public String nextLine() throws IOException {
		if (hasLine()) {
			String current = line;
			line = null;
			return current;
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

	private void checkOpened() throws IOException {
		if (reader == null) {
			InputStream is = new FileInputStream(file);
			// Any limit other than -1 that is zero or negative makes the first read throw
			// IllegalArgumentException.
			if (limitBytes != -1) {
				is = new LimitedInputStream(is, limitBytes);
			}
			reader = new BufferedReader(new InputStreamReader(is, encoding));
		}
	}

	private boolean readNext() throws IOException {
		checkOpened();
		if ((line = reader.readLine()) != null) {
			return true;
		}
		return false;
	}
}
