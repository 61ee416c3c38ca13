/*
 * Wraps a stream in a buffered reader that keeps a running total of the bytes handed to the caller
 * by read and skip. The total follows the caller's position, not how far the buffer has already
 * pulled ahead from the underlying stream.
 */
package com.melrinia.imp.core.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Пересчет количества байтов, прошедших через поток
 *
 */
public class CountingBufferedInputStream extends BufferedInputStream {
	/**
	 * Grows only by bytes actually returned or skipped; an end-of-stream result of -1 adds
	 * nothing.
	 */
	private long readedBytesCount;

	public CountingBufferedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long readed = super.skip(n);
		this.readedBytesCount += readed;
		return readed;
	}

	@Override
	public synchronized int read() throws IOException {
		int readed;
		if ((readed = super.read()) != -1) {
			++this.readedBytesCount;
		}
		return readed;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// super.read(byte[]) delegates to read(byte[], int, int), which already counts the bytes
		return super.read(b);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int readed;
		if ((readed = super.read(b, off, len)) != -1) {
			this.readedBytesCount += readed;
		}
		return readed;
	}

	public long getReadedBytesCount() {
		return readedBytesCount;
	}
}
