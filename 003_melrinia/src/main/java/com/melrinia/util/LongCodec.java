package com.melrinia.util;

public class LongCodec extends ValueCodec {

    public LongCodec() {
        super(7, ValueCodec.DEFAULT_MODE);
    }

    /**
     * A long field takes exactly 8 bytes; unless the node is flagged, they are skipped so the
     * buffer stays aligned.
     */
    @Override
    public void writeField(DataNode node, BinaryBuffer out) {
        if (node != null && node.isFlag())
            node.setValue(readValue(out));
        else
            out.skip(8);
    }

    @Override
    public Object readValue(BinaryBuffer out) {
        return new Long(out.readLong());
    }

    @Override
    public void writeValue(Object value, BinaryBuffer out) {
        out.writeLong(((Long)value).longValue());
    }
}
