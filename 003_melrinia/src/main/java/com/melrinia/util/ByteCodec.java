/*
 * Reads and writes one byte as a Byte value. decodeInto always advances the buffer by one byte,
 * either skipping it or storing it in the node.
 */
package com.melrinia.util;

public class ByteCodec extends ValueCodec
{

  public ByteCodec()
  {
    super(3, BYTE_WRAPPER);
  }

  public void decodeInto(DataNode node, ByteBuffer buff)
  {
    if (node == null || !node.isFlag())
    {
      buff.skip(1);
    }
    else
    {
      node.setValue(decode(buff));
    }
  }

  public Object decode(ByteBuffer buff)
  {
    return new Byte(buff.readByte());
  }

  public void encode(Object val, ByteBuffer buff)
  {
    buff.writeByte(((Byte) val).byteValue());
  }

}
