package com.melrinia.util;

public class FloatCodec extends ValueCodec {

    public FloatCodec() {
        super(8, ValueCodec.FLOAT_WRAPPER);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer buffer) {
        if (node != null && node.isFlag())
            node.setValue(decode(buffer));
        else
            buffer.skip(4);
    }

    @Override
    public Object decode(ByteBuffer buffer) {
        return new Float(Float.intBitsToFloat(buffer.readInt()));
    }

    @Override
    public void encode(Object value, ByteBuffer buffer) {
        buffer.writeInt(Float.floatToIntBits(((Float) value).floatValue()));
    }
}
