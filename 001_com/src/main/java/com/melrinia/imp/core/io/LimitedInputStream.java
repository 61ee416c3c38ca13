package com.melrinia.imp.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Оборачиваемый поток с ограниченным количеством байтов, который можно прочитать
 * 
 *
 */
public class LimitedInputStream extends InputStream {
	private int maxSize;
	private int readed;
	private boolean throwMode;
	private InputStream is;

	/**
	 * Оборачиваемый поток с ограниченным количеством байтов, который можно прочитать
	 * 
	 * @param is завернутый поток
	 * @param maxSize максимально допустимый к чтению размер
	 */
	public LimitedInputStream(InputStream is, int maxSize) {
		this(is, maxSize, false);
	}

	/**
	 * Оборачиваемый поток с ограниченным количеством байтов, который можно прочитать
	 * 
	 * @param is завернутый поток
	 * @param maxSize максимально допустимый к чтению размер
	 * @param throwMode выбрасывать исключение при достижении лимита
	 */
	public LimitedInputStream(InputStream is, int maxSize, boolean throwMode) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize must be positive");
		}
		this.maxSize = maxSize;
		this.is = is;
		this.throwMode = throwMode;
	}

	@Override
	public void close() throws IOException {
		is.close();
	}

	@Override
	public int read() throws IOException {
		// Once maxSize bytes have been consumed, every read either reports end of stream or
		// throws, depending on throwMode.
		if (readed >= maxSize) {
			if (throwMode) {
				throw new IOException("Reached the allowable size");
			} else {
				return -1;
			}
		}
		int bytes;
		if ((bytes = is.read()) != -1) {
			++readed;
		}
		return bytes;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (readed >= maxSize) {
			if (throwMode) {
				throw new IOException("Reached the allowable size");
			} else {
				return -1;
			}
		}
		// Shrink the request to the remaining quota. For example, maxSize 10, readed 7 and len 5
		// give actualSize 3. A zero or negative len passes through unchanged.
		int allowableToRead = len;
		int actualSize = len;
		if (allowableToRead > 0) {
			if (allowableToRead > maxSize - readed) {
				actualSize = len - (allowableToRead - (maxSize - readed));
			}
		}
		int bytes;
		if ((bytes = is.read(b, off, actualSize)) != -1) {
			readed += bytes;
		}
		return bytes;
	}

	/**
	 * The inherited skip reads through read(byte[], int, int), so skipped bytes count against the
	 * limit and stop at it.
	 */
	@Override
	public long skip(long n) throws IOException {
		return super.skip(n);
	}

	@Override
	public int available() throws IOException {
		int available;
		// Never reports more than the remaining quota, even if the wrapped stream has more bytes
		// ready.
		if ((available = is.available()) > maxSize - readed) {
			return maxSize - readed;
		}
		return available;
	}

	/**
	 * Превышен лимит
	 * 
	 * @return true - если превышен лимит
	 */
	public boolean isLimitExceeded() {
		// True as soon as exactly maxSize bytes have been read, even if the source has nothing
		// further.
		if (readed >= maxSize) {
			return true;
		}
		return false;
	}
}
