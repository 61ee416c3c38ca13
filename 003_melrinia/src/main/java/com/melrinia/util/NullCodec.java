package com.melrinia.util;

/**
 * Codec of the null value: the tag alone, no content bytes.
 */
public class NullCodec extends ValueCodec {

    public NullCodec() {
        super(0, ValueCodec.OBJECT);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer buffer) {
        if (node != null && node.isFlag()) node.setValue(null);
    }

    @Override
    public Object decode(ByteBuffer buffer) {
        return null;
    }

    @Override
    public void encode(Object value, ByteBuffer buffer) {
    }
}
