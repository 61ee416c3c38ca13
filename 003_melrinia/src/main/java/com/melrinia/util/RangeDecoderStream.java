/*
 * Feeds a range bit decoder from a stream. The constructor requires a leading zero byte, loads the
 * next four bytes as the initial code and sets range to all ones. fillInput then shifts in one
 * byte whenever the top byte of range becomes zero.
 */
package com.melrinia.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RangeDecoderStream extends RangeBitDecoder {
    private final DataInputStream input;

    public RangeDecoderStream(final InputStream input) throws IOException {
        this.input = new DataInputStream(input);
        if (this.input.readUnsignedByte() != 0x00) {
            throw new LzmaException();
        }

        this.code = this.input.readInt();
        this.range = 0xFFFFFFFF;
    }

    /**
     * Returns true if the code value is zero.
     */
    public boolean isFinishedOK() {
        return (this.code == 0);
    }

    @Override
    public void fillInput() throws IOException {
        if ((this.range & 0xFF000000) == 0) {
            this.code = (this.code << 8 | this.input.readUnsignedByte());
            this.range <<= 8;
        }
    }
}
