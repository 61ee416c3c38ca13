/*
 * Reads and writes a Long as an 8-byte value in a ByteBuffer.
 */
package com.melrinia.util;

public class LongCodec extends ValueCodec {

    public LongCodec() {
        super(7, ValueCodec.LONG_WRAPPER);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer out) {
        // Null or unflagged nodes still skip the 8 bytes, keeping the buffer aligned for the next
        // value.
        if (node != null && node.isFlag())
            node.setValue(decode(out));
        else
            out.skip(8);
    }

    @Override
    public Object decode(ByteBuffer out) {
        return new Long(out.readLong());
    }

    @Override
    public void encode(Object value, ByteBuffer out) {
        out.writeLong(((Long)value).longValue());
    }
}
