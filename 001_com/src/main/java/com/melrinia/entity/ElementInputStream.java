/*
 * Limits reads from a wrapped stream to a fixed byte count, so one element inside a larger stream
 * reads as its own stream that ends at its length. Every read path, skip included, adds to the
 * shared counter readed and stops at limit. If the wrapped stream ends early, the read raises
 * EOFException instead of returning -1.
 */
package com.melrinia.entity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Used for detecting the end of a stream inside the top level stream
public class ElementInputStream extends InputStream {
	private int limit;
	private int readed;

	private InputStream is;

	public ElementInputStream(InputStream is, int length) {
		this.limit= length;
		this.is= is;
	}

	/**
	 * Only drops the reference; the wrapped stream stays open for reading what follows the
	 * element.
	 */
	public void close() throws IOException {
		is= null;
	}

	public int read() throws IOException {
		if(readed == limit) {
			return -1;
		} else {
			int res= is.read();
			if(res == -1)
				throw new EOFException();
			readed++;
			return res;
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(readed == limit) {
			return -1;
		} else {
			// Clamps the request to the bytes left: with limit 10, readed 8 and len 5, only 2
			// bytes are asked for.
			if(readed+len > limit)
				len= limit-readed;
			int res= is.read(b, off, len);
			if(res == -1)
				throw new EOFException();
			readed+= res;
			return res;
		}
	}

	public long skip(long n) throws IOException {
		int num= (int)n;
		if(readed == limit) {
			return -1;
		} else {
			if(readed+num > limit)
				num= limit-readed;
			int skipped= num;
			int res, toRead;
			byte[] skipBuffer= new byte[128];
			while(num > 0) {
				toRead= num < skipBuffer.length ? num : skipBuffer.length;
				res= is.read(skipBuffer, 0, toRead);
				if(res == -1)
					throw new EOFException();
				num-= res;
				readed+= res;
			}
			return skipped;
		}
	}

	public int available() throws IOException {
		return limit-readed;
	}

	public synchronized void mark(int readlimit) {}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public boolean markSupported() {
		return false;
	}
}
