/*
 * Keeps a growable byte stream in database pages, with its version, length and page extent list
 * serialized into a fixed 52-byte header. One constructor parses that header from a buffer and
 * reserves every listed extent with the database; the other starts empty with one extent of one
 * page at block 0. Reads and writes move a shared position cursor, turning each content offset
 * plus 64 into a page index and in-page offset, and the extent table maps that index to a database
 * block. Writing past the end raises the size and allocates only the extra pages; the size never
 * shrinks.
 */
package serial;

import java.io.EOFException;
import java.io.IOException;
import java.util.SortedMap;

public class MetaContainer
{
    private Database2    store;
    int version;
    /**
     * Content length in bytes, not counting the 64 bytes that precede content in the first page.
     */
    int size;
    private PageExtents  extentTable;
    /**
     * Byte offset into content where the next read or write begins; both advance it.
     */
    private int position;

    MetaContainer(Database2 database, ByteBuffer input) throws IOException
    {
        this.store = database;
        this.version = input.readInt();
        this.size = input.readInt();
        this.extentTable = new PageExtents(input);

        // An empty extent list cannot be used, since every page lookup goes through it.
        if(this.extentTable.head == null)
        {
            throw new RuntimeException("MetaConteiner extent table can\'t be empty");
        }
        else
        {
            PageExtents.Extent extent = this.extentTable.head;

            while(true)
            {
                if(extent == null)
                {
                    this.position = 0;
                    return;
                }

                // Walks the linked extents until next is null, reserving each run of pages with
                // the database.
                database.reservePages(extent.start, extent.length);
                extent = extent.next;
            }
        }
    }

    MetaContainer(Database2 database) throws IOException
    {
        this.store = database;
        this.version = 0;
        this.size = 0;
        this.extentTable = new PageExtents();
        this.extentTable.addExtent(1, 0);
        this.position = 0;
    }

    final byte[] getMetaBytes()
    {
        ByteBuffer buffer;
        (buffer = new ByteBuffer(52)).writeInt(this.version);
        buffer.writeInt(this.size);
        PageExtents.writeExtents(buffer, this.extentTable.head);

        // Version and size take 8 bytes, so the extent list must fit in the remaining 44; the
        // header cannot grow past 52.
        if(buffer.position > 52)
        {
            System.out.println("VMetaContainer.getMetaBytes");
            throw new RuntimeException("Cannot resize meta extent table");
        }
        else
        {
            // Bytes past the written data stay zero, so the result is always 52 bytes long.
            byte[] result = new byte[52];
            System.arraycopy(buffer.data, 0, result, 0, buffer.position);
            return result;
        }
    }

    final int getVersion()
    {
        return this.version;
    }

    final void setVersion(int version)
    {
        this.version = version;
    }

    final int getSize()
    {
        return this.size;
    }

    static void noop()
    {
    }

    private static void privateNoop()
    {
    }

    private void allocateBlocks(int count)
    {
        int start = this.store.allocatePages(count);
        this.extentTable.addExtent(count, start);
    }

    private Database2 getStore()
    {
        return this.store;
    }

    private int getPosition()
    {
        return this.position;
    }

    final void setPosition(int position) throws IOException
    {
        if(position != this.position)
        {
            this.position = position;
        }

    }

    final void read(byte[] data, int offset, int length) throws IOException
    {
        // For example, size 100 and position 90 leave 10 bytes, so asking for 20 throws
        // EOFException.
        if(length > this.size - this.position)
        {
            throw new EOFException("Need: " + length + ", available: " + (this.size - this.position));
        }
        else
        {
            this.readAt(data, offset, length);
        }
    }

    // Content starts 64 bytes into the first page; pages are 8192 bytes long.
    private void readAt(byte[] data, int offset, int length) throws IOException
    {
        int remaining = length;

        while(remaining > 0)
        {
            // Example: position 8128 plus 64 is 8192, giving page 1 at offset 0.
            int pageIndex = (this.position + 64) / 8192;
            int pageOffset = (this.position + 64) % 8192;
            int block = this.extentTable.pageToBlock(pageIndex);
            byte[] page = this.store.readPage(block);
            // A chunk stops at the page end; the loop then continues on the next page.
            int chunk = Math.min(8192 - pageOffset, remaining);
            // offset + length - remaining is the destination index just past the bytes already
            // copied.
            System.arraycopy(page, pageOffset, data, offset + length - remaining, chunk);
            remaining -= chunk;
            this.position += chunk;
        }

    }

    final void write(byte[] data, int offset, int length) throws IOException
    {
        if(this.position + length > this.size)
        {
            int newSize = this.position + length;
            MetaContainer container = this;

            if(container.size != newSize)
            {
                if(container.size > newSize)
                {
                    throw new RuntimeException("Can\'t shrink file");
                }

                // Pages are rounded up for content plus the 64-byte lead: size 8128 needs exactly
                // 1 page, 8129 needs 2.
                int newPages = (newSize + 64) / 8192 + ((newSize + 64) % 8192 == 0?0:1);
                int oldPages = (container.size + 64) / 8192 + ((container.size + 64) % 8192 == 0?0:1);

                if(newPages > oldPages)
                {
                    container.allocateBlocks(newPages - oldPages);
                }

                // Size and pages are set before writeAt runs, so the pages it writes up to the new
                // size are already mapped.
                container.size = newSize;
            }
        }

        this.writeAt(data, offset, length);
    }

    private void writeAt(byte[] data, int offset, int length) throws IOException
    {
        int remaining = length;

        while(remaining > 0)
        {
            int pageIndex = (this.position + 64) / 8192;
            int pageOffset = (this.position + 64) % 8192;
            int block = this.extentTable.pageToBlock(pageIndex);
            int chunk = Math.min(8192 - pageOffset, remaining);
            this.store.writePage(block, data, offset + length - remaining, pageOffset, chunk);
            remaining -= chunk;
            this.position += chunk;
        }

    }

    /**
     * Grows the size with the same page rounding as write; a smaller size throws.
     */
    private void setSize(int newSize) throws IOException
    {
        if(this.size != newSize)
        {
            if(this.size > newSize)
            {
                throw new RuntimeException("Can\'t shrink file");
            }
            else
            {
                int newPages = (newSize + 64) / 8192 + ((newSize + 64) % 8192 == 0?0:1);
                int oldPages = (this.size + 64) / 8192 + ((this.size + 64) % 8192 == 0?0:1);

                if(newPages > oldPages)
                {
                    this.allocateBlocks(newPages - oldPages);
                }

                this.size = newSize;
            }
        }
    }

    final void writeInt(int value) throws IOException
    {
        // Writes the int big-endian, most significant byte first.
        byte[] bytes;
        (bytes = new byte[4])[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16 & 255);
        bytes[2] = (byte)(value >>> 8 & 255);
        bytes[3] = (byte)(value & 255);
        this.write(bytes, 0, 4);
    }

    public static SortedMap checkedSortedMap(SortedMap map, Class keyType, Class valueType)
    {
        // Wraps the map in a TypedSortedMap using the ClassComparators entry for the key type and
        // for the value type.
        return new TypedSortedMap(map, ClassComparators.forClass(keyType), ClassComparators.forClass(valueType));
    }

    protected MetaContainer()
    {
    }
}
