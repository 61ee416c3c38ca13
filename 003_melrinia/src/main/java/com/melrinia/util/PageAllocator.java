package com.melrinia.util;

import java.util.BitSet;

/**
 * Which pages of the database file are in use; hands out free runs first fit.
 */
final class PageAllocator {

    private final BitSet allocated = new BitSet();
    private int lastPage;

    /** lastPage: index of the last page the file holds, -1 for a new file. */
    PageAllocator(int lastPage) {
        this.lastPage = lastPage;
    }

    /** Index of the last page that may be read or written. */
    int pageCount() {
        return lastPage;
    }

    int allocate(int nPages) {
        int start;
        int end = 0;
        do {
            start = allocated.nextClearBit(end);
            end = allocated.nextSetBit(start);
        } while (end != -1 && end - start < nPages);
        allocated.set(start, start + nPages);
        lastPage = Math.max(lastPage, start + nPages - 1);
        return start;
    }

    void release(int pageId, int nPages) {
        allocated.clear(pageId, pageId + nPages);
    }

    void reserve(int pageId, int nPages) {
        if (pageId + nPages - 1 > lastPage)
            throw new ChainedException2("Pages " + pageId + "+" + nPages + " beyond the file, last page " + lastPage);
        allocated.set(pageId, pageId + nPages);
    }
}
