/*
 * Presents a growable byte file stored in 8192-byte blocks of a BlockStorage, with the block
 * numbers kept in an extent table. The first 64 bytes of that block space are skipped, so position
 * 0 maps to byte 64 of the first block. Reads and writes share one position cursor, and write
 * grows the file, allocating blocks when it must. toMetaBytes packs the id, length and extent
 * table into a 52-byte record that the first constructor reads back.
 */
package com.melrinia.ui;

import java.io.EOFException;
import java.io.IOException;

final class MetaContainer {

    private BlockStorage metaStore;

    private int containerId, fileLength;
    private BlockTable extentTable;
    private int position;

    /**
     * Reads the fields in the order toMetaBytes writes them. It then marks every extent's blocks
     * as reserved in the store.
     */
    MetaContainer(BlockStorage metaStore, CodecBuffer bytes) throws IOException {
        this.metaStore = metaStore;
        containerId = bytes.readInt();
        fileLength = bytes.readInt();
        this.extentTable = new BlockTable(bytes);

        if (extentTable.getFirstEntry() == null) {
            throw new RuntimeException("MetaConteiner extent table can't be empty");
        }

        for(BlockEntry entry = extentTable.getFirstEntry(); entry != null; entry = entry.next) {
            metaStore.reserveBlocks(entry.firstBlock, entry.blockCount);
        }
        position = 0;
    }
    
    /**
     * A new container starts empty with one extent of one block at block 0, which covers the
     * 64-byte header and the first 8128 data bytes.
     */
    MetaContainer(BlockStorage metaStore) throws IOException {
        this.metaStore = metaStore;
        containerId = 0;
        fileLength = 0;
        this.extentTable = new BlockTable();
        extentTable.addExtent(1, 0);
        position = 0;
    }
    
    byte[] toMetaBytes() {
        CodecBuffer bytes = new CodecBuffer(52);
        bytes.writeInt(containerId);
        bytes.writeInt(fileLength);
        BlockTable.writeEntries(bytes, extentTable.getFirstEntry());
        // The record has a fixed size of 52 bytes: an extent table too long to fit throws rather
        // than growing, and a shorter one is zero-padded.
        if (bytes.getPosition() > 52) {
            System.out.println("VMetaContainer.getMetaBytes");
            throw new RuntimeException("Cannot resize meta extent table");
        }
        byte[] result = new byte[52];
        System.arraycopy(bytes.getBuffer(), 0, result, 0, bytes.getPosition());
        return result;
    }

    int getContainerId() {
        return containerId;
    }

    void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    int getFileLength() {
        return fileLength;
    }

    void flush() {
    }

    void close() {
    }

    private void allocateBlocks(int numBlocks) {
        int start = metaStore.allocate(numBlocks);
        extentTable.addExtent(numBlocks, start);
    }

    public BlockStorage getStore() {
        return metaStore;
    }

    int getPosition() {
        return position;
    }

    void seek(int userPos) throws IOException {
        // Only moves the cursor, with no bounds check; a read past fileLength is refused later by
        // read.
        if (userPos == position) {
            return;
        }
        position = userPos;
    }

    void read(byte[] buf, int off, int len) throws IOException {
        // Reads never pass the logical end: at position 100 of a 120-byte file, asking for 30
        // bytes throws EOFException with 20 available.
        int rem = fileLength - position;
        if (len > rem) {
            throw new EOFException("Need: " + len + ", available: " + rem);
        }
        
        readBlocks(buf, off, len);
    }
    
    private void readBlocks(byte[] buf, int off, int len) throws IOException {
        int bytesPending = len;
        
        while (bytesPending > 0) {
            // data starts after a 64-byte header, split into 8192-byte blocks
            int blockIdx = (position + 64) / 8192;
            int blockPos = (position + 64) % 8192;
            // The logical block index is mapped through the extent table to the store's block
            // number, so a file's blocks need not be contiguous.
            int blockStart = extentTable.getBlockStart(blockIdx);
            byte[] blockData = metaStore.readBlock(blockStart);
            // Each pass stops at the block's end. A 100-byte read at position 8120 starts at block
            // 0 offset 8184 and copies 8 bytes, then takes the other 92 from block 1 offset 0.
            int bytesToRead = Math.min(8192 - blockPos, bytesPending);
            System.arraycopy(blockData, blockPos, buf, off + 
                                                          (len - bytesPending), bytesToRead);
            bytesPending -= bytesToRead;
            position += bytesToRead;
        }
    }

    void write(byte[] buf, int off, int len) throws IOException {
        // The file is extended first so that every block the write touches already has an entry in
        // the extent table.
        if (position + len > fileLength) {
            extendFile(position + len);
        }
        writeBlocks(buf, off, len);
    }

    private void writeBlocks(byte[] buf, int off, int len) throws IOException {
        int bytesToWrite = len, bytesPending;
        while (bytesToWrite > 0) {
            int blockIdx = (position + 64) / 8192;
            int blockPos = (position + 64) % 8192;
            int blockStart = extentTable.getBlockStart(blockIdx);
            bytesPending = 8192 - blockPos;
            int bytesWritten1 = Math.min(bytesPending, bytesToWrite);
            // Mirrors readBlocks, copying into the store's block at blockPos instead of out of it.
            metaStore.writeBlock(blockStart, buf, off + 
                                                   (len - bytesToWrite), blockPos, bytesWritten1);
            bytesToWrite -= bytesWritten1;
            position += bytesWritten1;
        }
    }

    private void extendFile(int newSize) throws IOException {
        if (this.fileLength == newSize) {
            return;
        }

        if (this.fileLength > newSize) {
            throw new RuntimeException("Can't shrink file");
        }

        // Block counts round up and include the header: an 8128-byte file needs exactly 1 block
        // and 8129 bytes need 2. Only the difference is allocated.
        int newBlocks = (newSize + 64)
                / 8192 + ((newSize + 64)
                % 8192 == 0 ? 0 : 1);

        int oldBlocks = (this.fileLength + 64)
                / 8192 + ((this.fileLength + 64)
                % 8192 == 0 ? 0 : 1);
        if (newBlocks > oldBlocks) {
            allocateBlocks(newBlocks - oldBlocks);
        }

        this.fileLength = newSize;
    }

    /**
     * Writes big-endian at the current position, so 0x01020304 goes out as bytes 01 02 03 04,
     * extending the file if needed.
     */
    void writeInt(int v) throws IOException {
        byte[] bytes = new byte[4];
        bytes[0] = ((byte) (v >>> 24));
        bytes[1] = ((byte) (v >>> 16 & 0xFF));
        bytes[2] = ((byte) (v >>> 8 & 0xFF));
        bytes[3] = ((byte) (v & 0xFF));
        write(bytes, 0, 4);
    }
}
