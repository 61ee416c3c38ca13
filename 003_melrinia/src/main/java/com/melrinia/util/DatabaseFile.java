/*
 * Reads and writes a single file split into 8192-byte pages, with a one-page read cache and usage
 * counters. create or open must run first to set the file handle and the PageAllocator; close
 * clears the handle and the cached page. Pages that allocatePages hands out are remembered, so
 * that the first writePage to each one writes the whole page instead of only a slice.
 */
package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

final class DatabaseFile {
	public final static int PAGE_SIZE = 8192;
	private RandomAccessFile file;
	private String fileName;
	private int currentPage = -1;
	private byte[] pageBuffer = new byte[PAGE_SIZE];
	private PageAllocator allocator;
	private Vector allocatedPages = new Vector();

	private int readCount = 0;
	private int cacheMissCount = 0;
	private int directWriteCount = 0;
	private int writeCount = 0;

	DatabaseFile(String fileName) {
		this.fileName = fileName;
	}

	void create() throws DocSyncException {
		if (file != null) {
			throw new DocSyncException("Can't create database. It's opened.");
		}
		try {
			File df = new File(fileName);
			if (df.exists()) {
				throw new DocSyncException("Database file '" + fileName + "' already exists.");
			}
			file = new RandomAccessFile(df, "rw");
			// A new file has no pages yet, so the allocator starts at -1; open passes the index of
			// the last existing page instead.
			allocator = new PageAllocator(-1);
		} catch (DocSyncException e) {
			throw e;
		} catch (Exception x) {
			throw new DocSyncException("Can't create database file.", x);
		}
	}

	void open() throws DocSyncException {
		if (file != null) {
			throw new DocSyncException("Database already opened.");
		}
		File df = new File(fileName);
		if (!df.exists()) {
			throw new DocSyncException("Database file not exists.");
		}
		try {
			file = new RandomAccessFile(fileName, "rw");
			// The file must be non-empty and a whole number of pages. For example, 24576 bytes is
			// 3 pages, so the allocator gets 2 as the last page index.
			if (((int) file.length() % PAGE_SIZE) != 0 || file.length() == 0) {
				throw new DocSyncException("Incorrect database file size: " + file.length());
			}
			allocator = new PageAllocator(((int) file.length() / PAGE_SIZE) - 1);
		} catch (Exception x) {
			// Closing on failure sets file back to null, so the "already opened" check does not
			// block a later attempt.
			close();
			throw new DocSyncException("Can't open database file.", x);
		}
	}

	boolean exists() {
		return new File(fileName).exists();
	}

	void close() {
		if (file == null)
			return;
		try {
			file.close();
		} catch (Exception x) {
			// Errors from closing are ignored; the finally block still drops the handle and the
			// cached page number, so the next read reloads from disk.
			;
		} finally {
			file = null;
			currentPage = -1;
		}
	}

	void delete() throws DocSyncException {
		if (file != null) {
			throw new DocSyncException("Can't remove opened database file.");
		}
		if (!new File(fileName).delete()) {
			throw new DocSyncException("Can't remove database file: " + fileName);
		}
	}

	int allocatePages(int nPages) {
		int page = allocator.allocate(nPages);
		for (int s = page, e = page + nPages; s < e; s++) {
			// Each page of the new run is recorded, so its first write fills the rest of the page
			// with zeros.
			allocatedPages.addElement(new Integer(s));
		}
		return page;
	}

	void releasePages(int pageId, int nPages) {
		allocator.release(pageId, nPages);
		for (int s = pageId, e = pageId + nPages; s < e; s++) {
			// Pages that were never written are dropped from the pending list along with the
			// release.
			takeAllocated(s);
		}
	}

	void reservePages(int pageId, int nPages) {
		allocator.reserve(pageId, nPages);
	}

	byte[] readPage(int pageId) throws IOException {
		if (pageId > allocator.pageCount()) {
			throw new RuntimeException("try read not allocated page: " + pageId);
		}
		// The disk is read only on a cache miss. The returned array is the shared cache buffer,
		// which the next loadPage of another page overwrites.
		if (currentPage != pageId) {
			readCount += 1;
			cacheMissCount += 1;
			loadPage(pageId);
		} else {
			readCount += 1;
		}
		return pageBuffer;
	}

	private void loadPage(int pageId) throws IOException {
		file.seek(pageId * PAGE_SIZE);
		file.readFully(pageBuffer, 0, PAGE_SIZE);

		currentPage = pageId;
	}

	public void writePage(int pageId, byte[] data, int dataOffs, int pageOffs, int length) throws IOException {
		if (pageId > allocator.pageCount()) {
			throw new RuntimeException("try write not allocated page: " + pageId);
		}
		// On the first write to a newly allocated page, a zeroed buffer gets the data and all 8192
		// bytes are written. With pageOffs 100 and length 10, bytes 0–99 and 110–8191 go to disk
		// as zeros, and the page becomes the cached one.
		if (takeAllocated(pageId)) {
			pageBuffer = new byte[PAGE_SIZE];
			currentPage = pageId;
			System.arraycopy(data, dataOffs, pageBuffer, pageOffs, length);
			file.seek(pageId * PAGE_SIZE);
			file.write(pageBuffer, 0, PAGE_SIZE);
			writeCount += 1;
		} else {
			// Later writes update the cached copy only if this page is the one held, and then
			// write just the slice to the file.
			if (pageId == currentPage) {
				System.arraycopy(data, dataOffs, pageBuffer, pageOffs, length);
			}
			file.seek(pageId * PAGE_SIZE + pageOffs);
			file.write(data, dataOffs, length);
			writeCount += 1;
			directWriteCount += 1;
		}
	}

	/**
	 * Removes the first matching entry, so each allocated page reports true only once.
	 */
	private boolean takeAllocated(int pageId) {
		for (int i = 0, n = allocatedPages.size(); i < n; i++) {
			if (((Integer) allocatedPages.elementAt(i)).intValue() == pageId) {
				allocatedPages.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	void flush() {
	}

	void resetCounters() {
		writeCount = 0;
		directWriteCount = 0;
		cacheMissCount = 0;
		readCount = 0;
	}
}
