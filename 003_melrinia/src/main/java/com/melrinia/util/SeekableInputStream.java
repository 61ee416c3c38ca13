/*
 * Input stream with random access, where skip is built from the abstract length, position and
 * seek.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {

	public abstract void seek(long pos) throws IOException;

	public abstract long length() throws IOException;
	
	
	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {			
			return 0;
		}
		
		long length = length();
		long position = position();
		
		if (position >= length) {
			return 0;
		}
		
		// Clamps to the bytes left; length 100, position 90 and a skip of 20 seek to 100 and
		// return 10.
		if (length - position < n) {
			n = length - position;
		}
		
		seek(position + n);
		
		return n;
	}
	
	public abstract long position() throws IOException;

}
