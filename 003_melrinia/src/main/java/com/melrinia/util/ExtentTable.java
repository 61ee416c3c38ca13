package com.melrinia.util;

/**
 * The pages a stream occupies, as a chain of extents in stream order. Written as a count byte
 * (0 for none), then the start page and page count of each extent.
 */
final class ExtentTable {

    private ExtentEntry first;
    private ExtentEntry last;

    ExtentTable() {
    }

    ExtentTable(ByteBuffer buffer) {
        int n = buffer.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            int start = buffer.readInt();
            add(buffer.readInt(), start);
        }
    }

    ExtentEntry getFirst() {
        return first;
    }

    /** Appends an extent of count pages starting at page start. */
    void add(int count, int start) {
        ExtentEntry entry = new ExtentEntry(start, count);
        if (first == null)
            first = entry;
        else
            last.next = entry;
        last = entry;
    }

    /** The page holding block number block of the stream. */
    int getBlock(int block) {
        for (ExtentEntry e = first; e != null; e = e.next) {
            if (block < e.count)
                return e.start + block;
            block -= e.count;
        }
        throw new ChainedException2("Block " + block + " beyond the extents");
    }

    static void writeTo(ByteBuffer buffer, ExtentEntry first) {
        int n = 0;
        for (ExtentEntry e = first; e != null; e = e.next)
            n++;
        if (n > 255)
            throw new ChainedException2("Too many extents: " + n);
        buffer.writeUnsignedByte(n);
        for (ExtentEntry e = first; e != null; e = e.next) {
            buffer.writeInt(e.start);
            buffer.writeInt(e.count);
        }
    }
}
