package com.melrinia.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stream stored as a database entry. Small content lives inline in data. Once it outgrows that, it
 * moves to 8192-byte blocks listed in extents.
 */
final class CounterStream {
    public static final int MAX_ENTRIES = 10;
    private static final int TOTAL_SIZE = 256;

    private DatabaseFile   file;
    private MetaDatabase   database;

    private int            id;

    private int            flags;
    private String         name;
    private long           key;
    private int            length;

    private int            headerLength;

    private ExtentTable extents;
    private byte    data[]; // Only set while the content is kept inline.
    private int     position;

    CounterStream(MetaDatabase database, int id, int totalSize, ByteBuffer buffer) {

        this.database = database;
        file     = database.getFile();
        this.id  = id;

        flags      = buffer.readUnsignedByte();
        name       = buffer.readString();
        key        = buffer.readLong();
        length     = buffer.readInt();
        // The header length counts the id and length ints read before this buffer, as in the
        // other constructor, and it is used to size the inline area.
        headerLength = 8 + buffer.getPosition();

        extents    = new ExtentTable(buffer);
        // Blocks that are already in use are marked allocated in the file so they are not handed
        // out again.
        if (extents.getFirst() != null) {
            for (ExtentEntry entry = extents.getFirst();
                     entry != null; entry = entry.next) {
                file.reservePages(entry.start, entry.count);
            }
            data = null;
        } else
            data = buffer.readBytes(totalSize - headerLength - 1);

        position = 0;
    }

    CounterStream(MetaDatabase database, int id, String name) {

        this.database = database;
        file      = database.getFile();
        this.id   = id;

        this.flags  = 0;
        this.name   = name;
        // The id is placed in the key's upper bits, starting at bit 40.
        this.key    = (long)id << 40;
        this.length = 0;

        // The header is made of id, length, flags, the string, the key and the length int.
        headerLength = 4 + 4 + 1 + ByteBuffer.stringSize(this.name) + 8 + 4;
        int total = TOTAL_SIZE;
        // When the header plus ten extent bytes exceeds 256, the total is rounded up to a multiple
        // of 8. For example, 260 becomes 264.
        if (headerLength + (MAX_ENTRIES * 1) > TOTAL_SIZE)
            total = headerLength + (MAX_ENTRIES * 1) +
                    (7 - (headerLength + (MAX_ENTRIES * 1) + 7) % 8);
        data = new byte[total - headerLength - 1];

        extents = new ExtentTable();

        position = 0;
    }

    public DatabaseFile getFile() {

        return file;
    }

    /**
     * Construct the CounterStream's header area as a byte array.
     */
    byte[] buildHeader() {

        ByteBuffer buffer = new ByteBuffer(TOTAL_SIZE);

        buffer.writeInt(id);     // ID of this entry.
        // These four bytes are filled in after the final size is known.
        buffer.skip(4);          // Length of entry (filled in shortly).
        buffer.writeUnsignedByte(flags);
        buffer.writeString(name);
        buffer.writeLong(key);
        buffer.writeInt(length);

        // A null data field means block storage, so the extent list is written. Otherwise a 0 byte
        // marks inline content.
        if (data == null)
            ExtentTable.writeTo(buffer, extents.getFirst());
        else {
            buffer.writeUnsignedByte(0);
            buffer.writeBytes(data);
        }

        int end = buffer.getPosition();
        int actual_length = end;
        // The entry is at least 256 bytes long. A larger one is rounded up to a multiple of 8.
        if (end > TOTAL_SIZE) // Pad a header that outgrew the default size.
            end += (7 - (end + 7) % 8);
        else
            end = TOTAL_SIZE;
        buffer.setPosition(4);
        buffer.writeInt(end);
        byte[] res = new byte[end];
        // Bytes beyond actual_length stay zero.
        System.arraycopy(buffer.getArray(), 0, res, 0, actual_length);

        return res;
    }

    /**
     * Write the entry details back to the database.
     */
    void update() throws IOException {
        database.updateEntry(this);
    }

    /**
     * Return the 'flags' byte for this file.
     */
    int getFlags() {

        return flags;
    }

    /**
     * Update the 'flags' byte for this file.
     */
    void setFlags(int flags) {

        this.flags = flags;
    }

    /**
     * Return the current read/write position.
     */
    int getPosition() {

        return position;
    }

    /**
     * Return the file name.
     */
    String getName() {

        return name;
    }

    /**
     * Return the file id.
     */
    int getId() {

        return id;
    }


    /**
     * Return the file length.
     */
    int getLength() {

        return length;
    }

    /**
     * Set the current read/write position.
     *
     * @param pos The new position.
     */
    void setPosition(int pos) {

        // Any position is accepted and it is not checked against the length.
        if (pos == position)
            return;

        position      = pos;
    }

    /**
     * Set the key value for this file.
     *
     * @param key The new key.
     */
    void setKey(long key) {

        this.key = key;
    }

    /**
     * Return the key value for this file.
     *
     * @return The current key.
     */
    long getKey() {

        return key;
    }

    /**
     * Write the entry details (length, key, extents) back to the database.
     */
    void flush() {
        try {
            update();
        } catch (IOException e) {
            throw new ChainedException2("Can't write entry " + name, e);
        }
    }

    /**
     * Delete this entry, freeing any allocated space.
     */
    void remove() throws IOException {

        database.removeEntry(this);
    }

    /**
     * Delete the contents of this entry, setting to zero length.
     */
    void reset() throws IOException {

        ExtentEntry entry;

        // Every block is freed before the inline buffer is recreated, so the entry starts empty
        // again.
        for (entry = extents.getFirst();
                 entry != null; entry = entry.next) {
            file.releasePages(entry.start, entry.count);
        }

        length = 0;
        int total = TOTAL_SIZE;
        if (headerLength + (MAX_ENTRIES * 1) > TOTAL_SIZE)
            total = headerLength + (MAX_ENTRIES * 1) +
                    (7 - (headerLength + (MAX_ENTRIES * 1) + 7) % 8);
        data = new byte[total - headerLength - 1];

        extents = new ExtentTable();

        position = 0;
        update();
    }

    /**
     * Change the file length.
     *
     * @param len the new file length.
     */
    private void setLength(int len) throws IOException {

        // No change?  Return immediately.
        if (length == len)
            return;

        // Cannot shorten counter at present.
        if (length > len)
            throw new RuntimeException("Can't shrink file");

        if (data != null) {
            // Reaching the inline capacity moves the content to blocks. Position is reset to 0 so
            // the old bytes are copied from the start before data is cleared, then restored.
            if (len >= data.length) {
                int oldLen = length;
                // Blocks are rounded up. For example, len 8193 needs 2 blocks.
                allocateBlock(len / DatabaseFile.PAGE_SIZE +
                              ((len %  DatabaseFile.PAGE_SIZE) == 0 ? 0 : 1));
                int oldPosition = position;
                position = 0;
                writeToBlocks(data, 0, oldLen);
                position = oldPosition;
                data = null;
            }
        } else {
            // neededBlocks holds the block count for the new length and currentBlocks the count for
            // the current length, so only the difference is allocated.
            int neededBlocks = (len / DatabaseFile.PAGE_SIZE) +
                       (((len %  DatabaseFile.PAGE_SIZE) == 0) ? 0 : 1);
            int currentBlocks = (length / DatabaseFile.PAGE_SIZE) +
                       (((length %  DatabaseFile.PAGE_SIZE) == 0) ? 0 : 1);
            if (neededBlocks > currentBlocks)
                allocateBlock(neededBlocks - currentBlocks);
        }

        length = len;
    }

    private void allocateBlock(int num) {

        int offset = file.allocatePages(num);

        extents.add(num, offset);
    }

    /**
     * Read data from the file.
     *
     * The file must already have sufficient length to hold the
     * requested data.
     *
     * @param buffer the data buffer to write into.
     * @param offset the current offset within the data buffer to write to.
     * @param cnt the number of (real-file) bytes to read.
     */
    void read(byte buffer[], int offset, int cnt) throws IOException {

        // Reading past the length throws EOFException, which also happens whenever the stream is
        // empty.
        if (cnt > (length - position)) {

            throw new EOFException("Need: " + cnt +
                                   ", available: " + (length - position));
        }

        if (length == 0) {

            throw new EOFException();
        }

        if (data != null)
            readFromBuffer(buffer, offset, cnt);
        else
            readFromBlocks(buffer, offset, cnt);
    }

    private void readFromBuffer(byte buffer[], int offset, int cnt) {
        System.arraycopy(data, position, buffer, offset, cnt);
        position  += cnt;
    }

    private void readFromBlocks(byte buffer[], int offset, int cnt)
                                                       throws IOException {
        int left = cnt;
        // Each pass reads up to the end of the current block. For example, position 8190 with cnt
        // 5 reads 2 bytes and then 3.
        while (left > 0) {
            int bno = position / DatabaseFile.PAGE_SIZE;
            int bpo = position % DatabaseFile.PAGE_SIZE;

            int extent = extents.getBlock(bno);
            byte b[] = file.readPage(extent);

            int toread = Math.min((DatabaseFile.PAGE_SIZE - bpo), left);
            System.arraycopy(b, bpo, buffer, offset + (cnt - left), toread);
            left -= toread;
            position += toread;
        }
    }

    void write(ByteBuffer buffer) throws IOException {

        write(buffer.getArray(), buffer.getPosition(),
              buffer.getLimit() - buffer.getPosition());
    }

    void write(byte buffer[], int offset, int cnt) throws IOException {

        // Writing past the end extends the stream first, so that blocks exist before writeToBlocks
        // uses them.
        if (position + cnt > length)
            setLength(position + cnt);

        if (data != null)
            writeToBuffer(buffer, offset, cnt);
        else
            writeToBlocks(buffer, offset, cnt);
    }

    private void writeToBuffer(byte buffer[], int offset, int cnt)
                                                       throws IOException {
        System.arraycopy(buffer, offset, data, position, cnt);
        position += cnt;
        // Inline content is part of the header, so every inline write saves the entry.
        update();
    }

    private void writeToBlocks(byte buffer[], int offset, int cnt)
                                                       throws IOException {
        int left = cnt;
        while (left > 0) {
            int bno = position / DatabaseFile.PAGE_SIZE;
            int bpo = position % DatabaseFile.PAGE_SIZE;

            int extent = extents.getBlock(bno);

            int towrite = Math.min((DatabaseFile.PAGE_SIZE - bpo), left);
            file.writePage(extent, buffer, offset +
                              (cnt - left), bpo, towrite);
            left -= towrite;
            position  += towrite;
        }
    }

    /**
     * Read a single byte from the file.
     */
    int readUnsignedByte() throws IOException {

        byte data[] = new byte[1];

        read(data, 0, 1);

        return data[0] & 0xff;
    }

    /**
     * Read a 32bit big-endian integer from the file.
     */
    int readInt() throws IOException {

        byte data[] = new byte[4];

        read(data, 0, 4);

        return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) |
            ((data[2] & 0xff) <<  8) | (data[3] & 0xff);
    }

    /**
     * Read a length-prefixed string from the file.
     */
    public String readString() throws IOException {

        int strLen = readUnsignedByte();

        // A first byte of 128 or more marks a 4-byte length with the top bit cleared, which
        // mirrors writeString.
        if (strLen >= 128) {

            strLen = ((strLen ^ 0x80) << 24) | (readUnsignedByte() << 16) |
                (readUnsignedByte() << 8) | readUnsignedByte();
        }

        byte b[] = new byte[strLen];
        read(b, 0, b.length);

        return ByteBuffer.bytesToString(b);
    }

    /**
     * Write a 32bit big-endian integer to the file.
     */
    void writeInt(int value) throws IOException {

        byte b[] = new byte[4];

        b[0] = (byte)(value >>> 24);
        b[1] = (byte)((value >>> 16) & 0xff);
        b[2] = (byte)((value >>> 8) & 0xff);
        b[3] = (byte)(value & 0xff);

        write(b, 0, 4);
    }

    /**
     * Write an 8bit integer to the file.
     */
    void writeUnsignedByte(int value) throws IOException {

        byte b[] = new byte[1];

        b[0] = (byte)(value);

        write(b, 0, 1);
    }

    /**
     * Write a length-prefixed string to the file.
     */
    public void writeString(String str) throws IOException {

        byte b[] = ByteBuffer.encodeString(str);

        // Lengths below 128 take one byte. Longer ones take a 4-byte int with the top bit set.
        if (b.length < 128) {
            writeUnsignedByte(b.length);
        } else {
            writeInt(b.length | 0x80000000);
        }

        write(b, 0, b.length);
    }
}
