/*
 * Tracks which pages are in use with a PageBitmap and records the highest page reached. mark and
 * unmark reject a range that runs past lastPage, unless DatabaseFactory.lenient is set, in which
 * case they return without changes. allocatePages finds the first free gap large enough for the
 * request and marks it.
 */
package com.melrinia.ui;

final class PageTracker {
	private int lastPage;

	private PageBitmap pages;

	PageTracker(final int firstAllocatedPage) {
		lastPage = firstAllocatedPage;
		// -1 means no page has been allocated yet, so the default bitmap is used.
		if (lastPage == -1) {
			pages = new PageBitmap();
		} else {
			pages = new PageBitmap(lastPage);
		}
	}

	int getLastPage() {
		return lastPage;
	}

	void mark(final int firstPage, final int numPages) {
		// For example, firstPage 10 with numPages 5 covers pages 10 to 14, which is allowed only
		// if 14 <= lastPage.
		if (firstPage + numPages - 1 > lastPage) {
			if (DatabaseFactory.lenient) {
				return;
			}
			throw new RuntimeException("firstPage+numPages>last_allocated_page: " + firstPage + "+" + numPages + ">"
					+ lastPage);
		}
		pages.markRange(firstPage, firstPage + numPages);
	}

	void unmark(int pageNum, int pageCount) {
		if (pageNum + pageCount - 1 > lastPage) {
			if (DatabaseFactory.lenient) {
				return;
			}
			throw new RuntimeException("region [" + pageNum + ":" + (pageNum + pageCount) + "], last page:" + lastPage);
		}
		pages.clearRange(pageNum, pageNum + pageCount);
	}

	// Finds the first free run of at least size pages and marks it as used
	int allocatePages(int size) {
		int firstSetBit = 0;
		int firstClearBit;
		// The loop skips used runs until a free gap holds size pages, or no used page follows. For
		// example, with 0-2 and 5 used, 3-4 free and size 3, the gap 3-4 is too short, so the
		// result is 6.
		do {
			firstClearBit = pages.nextClearFrom(firstSetBit);
			firstSetBit = pages.nextSetFrom(firstClearBit);
		} while (((firstSetBit != -1) && (firstSetBit - firstClearBit < size)));
		pages.markRange(firstClearBit, firstClearBit + size);
		// For example, allocating 6 to 8 raises lastPage to 9 if it was lower.
		lastPage = Math.max(lastPage, firstClearBit + size);
		return firstClearBit;
	}
}
