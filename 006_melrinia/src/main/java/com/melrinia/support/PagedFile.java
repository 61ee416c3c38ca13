/*
 * Presents a growable byte file laid over 8192-byte pages from a PageCache, where the first 64
 * bytes of the page area are a header. An ExtentTable maps extent numbers to page ids, and the
 * record count, length and extent table round-trip through a 52-byte metadata block. read and
 * write both start at the shared position cursor and advance it, so callers set the position
 * first. A write past the end grows the file through ensureLength before any page is touched.
 */
package com.melrinia.support;

import java.io.EOFException;
import java.io.IOException;

final class PagedFile {

    private PageCache cache;

    private int recordCount;

    private int length;

    private ExtentTable extentTable;

    private int position;

    PagedFile(PageCache cache, ByteSink metaContainerBytes) {
        this.cache = cache;
        // Fields are read in the same order toMetaBytes writes them: record count, length, extent
        // table.
        recordCount = metaContainerBytes.readInt();
        length = metaContainerBytes.readInt();
        extentTable = new ExtentTable(metaContainerBytes);

        if (extentTable.first() == null)
            throw new RuntimeException("MetaConteiner extent table can't be empty");

        // Each extent is registered with the cache before any page can be read.
        for (ExtentNode en = extentTable.first(); en != null; en = en.next) {
            cache.registerExtent(en.pageId, en.extentNumber);
        }
        position = 0;
    }


    PagedFile(PageCache cache) {
        this.cache = cache;
        recordCount = 0;
        length = 0;
        extentTable = new ExtentTable();
        // A new file starts with the single table entry put(1, 0).
        extentTable.put(1, 0);
        position = 0;
    }

    /**
     * returns byte[] with 52 length;
     */
    byte[] toMetaBytes() {
        ByteSink byteContainer = new ByteSink(52);
        byteContainer.writeInt(recordCount);
        byteContainer.writeInt(length);
        ExtentTable.writeTo(byteContainer, extentTable.first());

        if (byteContainer.size() > 52){
            System.out.println("VMetaContainer.getMetaBytes");
            throw  new RuntimeException("Cannot resize meta extent table");
        }

        // Output shorter than 52 bytes is padded with zeros to the fixed size.
        byte[] metaBytes = new byte[52];
        System.arraycopy(byteContainer.getBytes(), 0, metaBytes, 0, byteContainer.size());
        return metaBytes;
    }

    int getRecordCount() {
        return recordCount;
    }

    void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    int getLength() {
        return length;
    }

    void flush() {
    }

    void close() {
    }

    private void updateExtent(int extentNumber) {
        int pageId = cache.allocate(extentNumber);
        extentTable.put(extentNumber, pageId);
    }

    public PageCache getCache() {
        return cache;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        // Nothing is range-checked here: read rejects a position past the end, and write extends
        // the length to cover it.
        if (position == this.position) {
            return;
        }
        this.position = position;

    }

    void read(byte b[], int off, int len) throws IOException {
    	
        // Example: length 100, position 90 and len 20 throw with "Need: 20, available: 10".
        if (len > length - position) {
            throw new EOFException("Need: " + len + ", available: " + (length - position));
        }
        readPages(b, off, len);
    }

    private void readPages(byte b[], int off, int len) throws IOException {
        int tempLen = len;
        while (tempLen > 0)
        {
            // 8192-byte pages, the first 64 bytes of the file area are a header
            int extentNumber = (position + 64) / 8192;
            int offsetInPage = (position + 64) % 8192;
            int pageId = extentTable.getPage(extentNumber);
            byte[] buffer = cache.readPage(pageId);
            int readedBytes = Math.min(8192 - offsetInPage, tempLen);
            // The destination advances by the len - tempLen bytes already copied.
            System.arraycopy(buffer, offsetInPage, b, off + (len - tempLen), readedBytes);
            tempLen = tempLen - readedBytes;
            position = position + readedBytes;
        }
    }


    void write(byte b[], int off, int len) throws IOException {


        // The length grows first, so writePages finds a page for every extent it reaches.
        if (position + len > length) {
            ensureLength(position + len);
        }
        writePages(b, off, len);

    }

    private void writePages(byte b[], int off, int len) throws IOException {
        int tempLen = len;
        while (tempLen > 0)
        {
            int extentNumber = (position + 64) / 8192;
            int offsetInPage = (position + 64) % 8192;
            int pageId = extentTable.getPage(extentNumber);
            int writedBytes = Math.min(8192 - offsetInPage, tempLen);
            cache.writePage(pageId, b, off + (len - tempLen), offsetInPage, writedBytes);
            tempLen = tempLen - writedBytes;
            position = position + writedBytes;
        }
    }


    private void ensureLength(int newLength) {
        if (length == newLength) {
            return;
        }
        if (length > newLength) {
            throw new RuntimeException("Can't shrink file");
        }

        // Page count is the ceiling of (length + 64) / 8192; for example, 8200 gives 8264, which
        // is 2 pages, and 100 gives 1. The difference is passed to updateExtent as the extent
        // number.
        int newPageCount = ((newLength + 64) / 8192) + (((newLength + 64) % 8192) == 0 ? 0 : 1);
        int oldPageCount = ((length + 64) / 8192) + (((length + 64) % 8192) == 0 ? 0 : 1);

        if (newPageCount > oldPageCount) {
            updateExtent(newPageCount - oldPageCount);
        }

        length = newLength;
    }

    /**
     * Writes v big-endian as four bytes at the current position and advances it by 4.
     */
    void writeInt(int v) throws IOException {
        byte bytes[] = new byte[4];
        bytes[0] = (byte) (v >>> 24);
        bytes[1] = (byte) ((v >>> 16) & 0xFF);
        bytes[2] = (byte) ((v >>> 8) & 0xFF);
        bytes[3] = (byte) ((v) & 0xFF);
        write(bytes, 0, 4);
    }


}
