package com.melrinia.core;

/**
 * The base class for buffers whose start offset must be a multiple
 * of a fixed alignment.
 */
abstract class AlignedBuffer extends BufferBase {

    private final int alignment;
    int startOffset = 0;

    /**
     * Initializes the alignment boundary for the buffer.
     *
     * @param alignment the buffer alignment
     */
    AlignedBuffer(int alignment) {
        this.alignment = alignment;
    }

    public void setStartOffset(int startOffset) throws OffsetException {

        // the mask test treats the alignment as a power of two
        if ((startOffset & alignment - 1) != 0) {
            throw (new OffsetException(
                    "Start offset must be a multiple of " + alignment));
        }
        this.startOffset = startOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getBlockSize() {
        return Alignment.getSize();
    }

    @Override
    public int getMaxSize() { return SizeConfig.getMaxSize(); }

    @Override
    public Object clone() {
        try {

            return super.clone();

        } catch (CloneNotSupportedException e) {
            assert false;
            throw new RuntimeException(); // keeps the compiler from complaining about a missing return
        }
    }

} // AlignedBuffer
