/*
 * Serializes Double values as the 8-byte bit pattern of the double, using the buffer's long read
 * and write methods.
 */
package com.melrinia.util;

public class DoubleSerializer extends ValueCodec
{
	public DoubleSerializer()
	{
		super(9, ValueCodec.DOUBLE_WRAPPER);
	}

	@Override
	public void decodeInto(DataNode node, ByteBuffer buffer)
	{
		// With no node or a cleared flag, the 8 bytes are still skipped, so the buffer stays at
		// the start of the next value.
		if ((node != null) && (node.isFlag()))
		node.setValue(decode(buffer));
		else
		buffer.skip(8);
	}

	@Override
	public Object decode(ByteBuffer buffer)
	{
		return new Double(Double.longBitsToDouble(buffer.readLong()));
	}

	@Override
	public void encode(Object value, ByteBuffer buffer)
	{
		buffer.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()));
	}
}
