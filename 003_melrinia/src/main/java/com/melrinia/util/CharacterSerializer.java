package com.melrinia.util;

public class CharacterSerializer extends ValueCodec
{
    public CharacterSerializer()
    {
        super(5, com.melrinia.util.ValueCodec.DEFAULT_TYPE);
    }

    @Override
    public void setValue(DataNode dataNode, ByteBuffer buffer)
    {
        // Only flagged nodes receive the value. In every other case the two bytes of the char are
        // skipped so the buffer stays aligned.
        if(dataNode != null && dataNode.isFlag())
            dataNode.setValue(readValue(buffer));
        else
            buffer.skip(2);
    }

    @Override
    public Object readValue(ByteBuffer buffer)
    {
        return new Character(buffer.readChar());
    }

    @Override
    public void writeValue(Object value, ByteBuffer buffer)
    {
        buffer.writeChar(((Character)value).charValue());
    }
}
