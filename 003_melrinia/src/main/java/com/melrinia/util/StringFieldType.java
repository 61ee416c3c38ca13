package com.melrinia.util;

/**
 * Codec for java.lang.String: a length, then one Cp1251 byte per char (ByteBuffer.writeString).
 */
public class StringFieldType extends ValueCodec {

    public StringFieldType() {
        super(10, ValueCodec.STRING);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer buffer) {
        if (node != null && node.isFlag())
            node.setValue(decode(buffer));
        else
            buffer.skip(buffer.readLength());
    }

    @Override
    public Object decode(ByteBuffer buffer) {
        return buffer.readString();
    }

    @Override
    public void encode(Object value, ByteBuffer buffer) {
        buffer.writeString((String) value);
    }
}
