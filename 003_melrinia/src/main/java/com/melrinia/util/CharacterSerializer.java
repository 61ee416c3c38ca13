/*
 * Codec for single Character values. decodeInto stores a decoded char in the node only when the
 * node exists and its flag is set.
 */
package com.melrinia.util;

public class CharacterSerializer extends ValueCodec
{
    public CharacterSerializer()
    {
        super(5, com.melrinia.util.ValueCodec.CHAR_WRAPPER);
    }

    @Override
    public void decodeInto(DataNode dataNode, ByteBuffer buffer)
    {
        if(dataNode != null && dataNode.isFlag())
            dataNode.setValue(decode(buffer));
        else
            buffer.skip(2);
    }

    @Override
    public Object decode(ByteBuffer buffer)
    {
        return new Character(buffer.readChar());
    }

    @Override
    public void encode(Object value, ByteBuffer buffer)
    {
        buffer.writeChar(((Character)value).charValue());
    }
}
