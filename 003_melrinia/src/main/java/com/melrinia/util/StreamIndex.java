package com.melrinia.util;

import java.io.IOException;

/**
 * Running sums over the Blocks of an XZ Stream, shared by the Index writer and the Index check.
 */
abstract class StreamIndex {
    /** The Index field may take at most 16 GiB. */
    private static final long INDEX_SIZE_MAX = 1L << 34;

    private final IOException invalidIndexException;

    /** Sum of the Blocks' sizes, each padded to a multiple of four. */
    long totalSize = 0;
    long uncompressedSize = 0;
    /** Size of the List of Records. */
    long indexSize = 0;
    long recordCount = 0;

    StreamIndex(IOException invalidIndexException) {
        this.invalidIndexException = invalidIndexException;
    }

    private long getUnpaddedIndexSize() {
        // Index Indicator + Number of Records + List of Records + CRC32
        return 1 + Base128Sizes.encodedLength(recordCount) + indexSize + 4;
    }

    /**
     * Size of the Index field with its padding.
     */
    public long getIndexSize() {
        return (getUnpaddedIndexSize() + 3) & ~3;
    }

    int getPadding() {
        return (int)((4 - getUnpaddedIndexSize()) & 3);
    }

    void addRecord(long unpadded, long uncompressed) throws EncodingException {
        totalSize += (unpadded + 3) & ~3;
        uncompressedSize += uncompressed;
        indexSize += Base128Sizes.encodedLength(unpadded)
                + Base128Sizes.encodedLength(uncompressed);
        ++recordCount;

        if (totalSize < 0 || uncompressedSize < 0
                || getIndexSize() > INDEX_SIZE_MAX) {
            if (invalidIndexException instanceof EncodingException)
                throw (EncodingException) invalidIndexException;
            EncodingException e = new EncodingException(invalidIndexException.getMessage());
            e.initCause(invalidIndexException);
            throw e;
        }
    }
}
