/*
 * Keeps a doubly linked chain of extents, each mapping a run of logical pages onto physical pages,
 * and reads or writes that chain in a CodecBuffer. On the wire each extent is a header byte
 * holding two 4-bit widths, then a page count and a gap of those widths, and a zero byte ends the
 * list. getPhysicalPage translates a logical page by walking the chain from a cached cursor.
 * append either starts the chain or extends its last entry.
 */
package com.melrinia.ui;

final class BlockTable {

    private BlockEntry head = null;
    /**
     * Not the last node: a cursor holding the entry matched by the latest getPhysicalPage, so
     * nearby lookups start close to their target; lastNode walks from head instead.
     */
    private BlockEntry tail = null;

    BlockTable() {
    }

    BlockTable(CodecBuffer buffer) {
        // A stream whose first byte is zero leaves head and tail null, so every lookup throws
        // until append is called.
        head = readExtents(buffer);
        tail = head;
    }

    BlockEntry getHead() {
        return head;
    }

    private BlockEntry lastNode() {
        BlockEntry node = head;
        // Assumes head is non-null; append only calls this after checking.
        while (node.next != null) {
            node = node.next;
        }
        return node;
    }

    static BlockEntry readExtents(CodecBuffer buf) {
        BlockEntry entry = null;
        // A zero header byte ends the list; written entries always have widths of at least 1, so
        // their header is at least 0x11 and never zero.
        for (int b; (b = buf.readUnsignedByte()) != 0; ) {

            // High nibble is the byte width of the page count, low nibble that of the gap; e.g.
            // 0x21 means a 2-byte count and a 1-byte gap.
            int pcountSize = b >> 4;
            int gapSize = b & 0x0f;

            int pcount = readValue(buf, pcountSize);
            int gap = readValue(buf, gapSize);
            // Each entry is created with the previously read one, so after the loop entry is the
            // last extent read.
            entry = new BlockEntry(entry, pcount, gap);
        }
        if (entry == null) {
            return null;
        }
        // Walk back to the first extent so callers get the start of the chain.
        while (entry.prev != null) {
            entry = entry.prev;
        }
        return entry;
    }

    static void writeExtents(CodecBuffer buf, BlockEntry extentsHead) {

        BlockEntry entry = extentsHead;
        while (entry != null) {
            int pcount = entry.pageCount;
            int gap = entry.gap;

            // page count
            int pcountSize = pcount > 0x7fff ? (pcount > 0x7fffff ? 4 : 3) : (pcount > 0x7f ? 2 : 1);

            // gap
            int absgap = gap < 0 ? -gap : gap;
            // Width thresholds are 0x7f, 0x7fff and 0x7fffff for 1, 2 and 3 bytes, else 4; a gap
            // of -300 gives absgap 300, above 0x7f, so gapSize is 2.
            int gapSize = absgap > 0x7fff ? (absgap > 0x7fffff ? 4 : 3) : (absgap > 0x7f ? 2 : 1);

            // Packs both widths into one header byte: a count of 300 (2 bytes) and a gap of -5 (1
            // byte) give 0x21.
            int longVal = pcountSize << 4 | gapSize;
            buf.writeUnsignedByte(longVal);

            writeValue(buf, pcountSize, pcount);
            writeValue(buf, gapSize, gap);

            entry = entry.next;
        }
        buf.writeUnsignedByte(0); // terminate
    }

    private static int readValue(CodecBuffer buf, int valueSize) {
        int value;
        switch (valueSize) {
            case 1:
                value = buf.readByte();
                break;
            case 2:
                value = buf.readShort();
                break;
            case 3:
                value = buf.readInt24();
                break;
            case 4:
                value = buf.readInt();
                break;
            default:
                // Widths come from a header nibble, so 0 or anything from 5 to 15 means the stream
                // is not in this format.
                throw new IllegalArgumentException("Extent buf format error. size: " + valueSize);
        }
        return value;
    }

    private static void writeValue(CodecBuffer buf, int valueSize, int value) {
        switch (valueSize) {
            case 1:
                buf.writeUnsignedByte(value);
                break;
            case 2:
                buf.writeUnsignedShort(value);
                break;
            case 3:
                buf.writeInt24(value);
                break;
            case 4:
                buf.writeInt(value);
                break;
            default:
                throw new IllegalArgumentException("Extent buf format error. size: " + valueSize + ", value: " + Integer.toHexString(value));
        }
    }

    /**
     * @param pageCount количество логических страниц в экстенте
     */
    public void append(int pageCount, int lmb) {
        // The first call creates the head, passing lmb where readExtents passes the gap; later
        // calls extend the last entry instead of adding a new one.
        if (head == null) {
            head = new BlockEntry(null, pageCount, lmb);
            tail = head;
        } else {
            BlockEntry lastNode = lastNode();
            lastNode.extend(pageCount, lmb);
        }
    }

    /**
     * Translates logical page number into phisycal
     *
     * @param page number of logical page (zero based)
     * @return number of phisycal page (zero based)
     */
    int getPhysicalPage(int page) {
        if (page < 0) {
            throw new IllegalArgumentException("page num must be > 0");
        }
        // Starts from the cursor left by the previous lookup rather than from head.
        BlockEntry entry = tail;
        if (entry == null) {
            throw new RuntimeException("Invalid page: " + page);
        }
        int logical = 0;
        // Scans forward until the page lies below entry.logicalPage + pageCount; with extents
        // covering 0..9 and 10..14, page 12 stops at the second.
        if (page >= entry.logicalPage) {

            while (page >= entry.logicalPage + entry.pageCount) {
                entry = entry.next;
                if (entry == null) {
                    throw new RuntimeException("Invalid page: " + page);
                }
            }
            logical = entry.logicalPage;
        } else {
            // Scans backward until an entry starts at or before the page.
            while (page < entry.logicalPage) {
                entry = entry.prev;
                if (entry == null) {
                    throw new RuntimeException("Invalid page: " + page);
                }
            }
            logical = entry.logicalPage;
        }
        // Remembers the match so the next lookup starts here.
        tail = entry;
        // Adds the offset within the extent to its physical start: logicalPage 10, physicalPage
        // 100 and page 12 give 102.
        return entry.physicalPage + (page - logical);
    }

}
