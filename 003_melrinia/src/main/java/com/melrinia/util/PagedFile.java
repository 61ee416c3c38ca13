/*
 * Presents a growable byte stream stored across pages of a DatabaseFile. An extent table maps
 * logical page indexes to physical pages. Stream offset 0 lies HEADER_SIZE bytes into the first
 * page, so every position is shifted by 64 before being split into a page index and an in-page
 * offset. Record count, length and extent table are saved as a fixed 52-byte block by toBytes and
 * read back in the same order by the ByteBuffer constructor.
 */
package com.melrinia.util;

import java.io.EOFException;
import java.io.IOException;

final class PagedFile
{
    public static final int HEADER_SIZE = 64;
    public static final int PAGE_SIZE = 8192;
    private DatabaseFile backing;
    private int recordCount;
    private int length;
    private ExtentTable extentTable;
    private int position;

    /**
     * Reads the fields in the order toBytes writes them, rejects an empty extent table, and
     * reserves each extent's pages in the backing file.
     */
    PagedFile(DatabaseFile backing, ByteBuffer src)
    {
        this.backing = backing;
        this.recordCount = src.readInt();
        this.length = src.readInt();
        this.extentTable = new ExtentTable(src);
        if(extentTable.getFirst() == null)
            throw new RuntimeException("MetaConteiner extent table can't be empty");
        //отобразить все экстенты на страницы.
        for(ExtentEntry ext = extentTable.getFirst(); ext != null; ext = ext.next)
            backing.reservePages(ext.start, ext.count);
        this.position = 0;
    }

    PagedFile(DatabaseFile backing)
    {
        this.backing = backing;
        this.recordCount = 0;
        this.length = 0;
        this.extentTable = new ExtentTable();
        // A new stream starts with one extent of one page at page 0. That page holds the header
        // and the first 8128 data bytes.
        extentTable.add(1, 0);
        this.position = 0;
    }

    byte[] toBytes()
    {
        ByteBuffer dest = new ByteBuffer(52);
        dest.writeInt(recordCount);
        dest.writeInt(length);
        ExtentTable.writeTo(dest, extentTable.getFirst());
        // The meta block has a fixed size, so an extent table that serializes past 52 bytes cannot
        // be stored.
        if(dest.getPosition() > 52)
        {
            System.out.println("VMetaContainer.getMetaBytes");
            throw new RuntimeException("Cannot resize meta extent table");
        }
        byte[] bytes = new byte[52];
        System.arraycopy(dest.getArray(), 0, bytes, 0, dest.getPosition());
        return bytes;
    }

    int getRecordCount()
    {
        return recordCount;
    }

    void setRecordCount(int val)
    {
        recordCount = val;
    }

    int getLength()
    {
        return length;
    }

    void flush()
    {
    }

    void release()
    {
    }

    private void allocateExtent(int pages)
    {
        int pageNo = backing.allocatePages(pages);
        extentTable.add(pages, pageNo);
    }

    public DatabaseFile getBacking()
    {
        return backing;
    }

    int getPosition()
    {
        return position;
    }

    void setPosition(int val)
    {
        if(val == position)
            return;
        position = val;
    }

    void read(byte bytes[], int off, int len)
        throws IOException
    {
        // The whole request is checked against the length first, so a short read throws before
        // copying anything.
        if(len > length - position)
            throw new EOFException("Need: " + len + ", available: " + (length - position));

        readFromExtents(bytes, off, len);
    }

    private void readFromExtents(byte bytes[], int off, int len)
        throws IOException
    {
        int remaining = len;
        while(remaining > 0)
        {
            // Example: position 8130 plus 64 is 8194, which is logical page 1 at offset 2;
            // getBlock maps that to the physical page.
            int extIdx = (position + HEADER_SIZE) / PAGE_SIZE;
            int pmOffset = (position + HEADER_SIZE) % PAGE_SIZE;
            int pmIndex = extentTable.getBlock(extIdx);
            byte pageBuffer[] = backing.readPage(pmIndex);
            // A copy stops at the end of the page, and the loop continues on the next page.
            int rem = Math.min(PAGE_SIZE - pmOffset, remaining);
            System.arraycopy(pageBuffer, pmOffset, bytes, off + (len - remaining), rem);
            remaining -= rem;
            position += rem;
        }
    }

    void write(byte bytes[], int off, int len)
        throws IOException
    {
        // The stream is extended before writing, so every page the loop touches already has a
        // block in the extent table.
        if(position + len > length)
            extendTo(position + len);
        writeToExtents(bytes, off, len);
    }

    private void writeToExtents(byte bytes[], int off, int len)
        throws IOException
    {
        int remaining = len;
        while(remaining > 0)
        {
            int extIdx = (position + HEADER_SIZE) / PAGE_SIZE;
            int pmOffset = (position + HEADER_SIZE) % PAGE_SIZE;
            int pmIndex = extentTable.getBlock(extIdx);
            int rem = Math.min(PAGE_SIZE - pmOffset, remaining);
            backing.writePage(pmIndex, bytes, off + (len - remaining), pmOffset, rem);
            remaining -= rem;
            position += rem;
        }
    }

    private void extendTo(int val)
    {
        if(length == val)
            return;
        if(length > val)
            throw new RuntimeException("Can\'t shrink file");
        // Both counts are ceilings of pages needed including the header. At length 8128 that is
        // 8192/8192 = 1 page. A target of 8129 gives 8193, which is 2 pages, so one 1-page extent
        // is allocated.
        int extCount = (val + HEADER_SIZE) / PAGE_SIZE + (((val + HEADER_SIZE) % PAGE_SIZE != 0) ? 1 : 0);
        int oldExtCount = (length + HEADER_SIZE) / PAGE_SIZE + (((length + HEADER_SIZE) % PAGE_SIZE != 0) ? 1 : 0);
        if(extCount > oldExtCount)
            allocateExtent(extCount - oldExtCount);
        length = val;
    }

    /**
     * Writes the four bytes most significant first, through write so the stream grows as needed.
     */
    void writeInt(int val)
        throws IOException
    {
        byte tmp[] = new byte[4];
        tmp[0] = (byte)(val >>> 24);
        tmp[1] = (byte)(val >>> 16 & 0xff);
        tmp[2] = (byte)(val >>> 8 & 0xff);
        tmp[3] = (byte)(val & 0xff);
        write(tmp, 0, 4);
    }
}
