/*
 * Pads a block with 0x80 then zeros and returns the pad length. A 16-byte block with effLen 10
 * gives 6.
 */
package com.melrinia.security.core;

final class OneZeroPadding implements DigestFinalizer
{
    public final int finishInto(byte[] finalBlock, int effLen)
    {
        int len = finalBlock.length - effLen;
        int offset = effLen;
        finalBlock[offset++] = (byte) 0x80;
        while (offset < finalBlock.length) {
            finalBlock[offset++] = 0;
        }
        return len;
    }

    /**
     * Skips trailing zeros back to the 0x80 marker, throwing if it is absent, and returns the pad
     * length.
     */
    public final int finish(byte[] finalBlock)
    {
        int i = finalBlock.length-1;
        while (i > 0 && finalBlock[i] == 0) {
            i--;
        }
        if (finalBlock[i] != (byte) 0x80) {
            throw new IllegalStateException("pad block corrupted");
        }
        return finalBlock.length - i;
    }
}
