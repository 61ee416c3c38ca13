/*
 * Rejects start offsets that are not multiples of the alignment given at construction and stores
 * accepted ones in a field that clones keep. getAlignment and getInputChunkSize return shared
 * defaults, not per-instance values.
 */
package com.melrinia.util;

abstract class AlignedFilterBase extends FilterOptions {
    private final int alignment;

    AlignedFilterBase(int alignment) {
        this.alignment = alignment;
    }

    @Override
    public int getAlignment() {
        return FilterDefaults.getAlignment();
    }

    @Override
    public int getInputChunkSize() {
        return ChunkingInputStream.getMinChunkSize();
    }

    int offset = 0;

    public void setStartOffset(int offset) throws DataFormatException {
        // The mask test matches multiples only when alignment is a power of two: with alignment 4,
        // offset 8 passes, but offset 6 fails because 6 & 3 is 2.
        if ((offset & (alignment - 1)) != 0) {
            throw new DataFormatException("Start offset must be a multiple of " + alignment);
        }
        this.offset = offset;
    }

    public int getStartOffset() {
        return offset;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert false;
        }
        throw new RuntimeException();
    }
}
