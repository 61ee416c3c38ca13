package com.melrinia.util;

public class DoubleSerializer extends ValueCodec
{
	public DoubleSerializer()
	{
		// Fixed size 9: one byte beyond the 8-byte double.
		super(9, ValueCodec.FIXED_SIZE);
	}

	@Override
	public void writeOptional(DataNode node, ByteBuffer buffer)
	{
		// Skips the 8 value bytes when the node is absent or not flagged, keeping the buffer
		// aligned.
		if ((node != null) && (node.isFlag()))
		node.setValue(readValue(buffer));
		else
		buffer.skip(8);
	}

	@Override
	public Object readValue(ByteBuffer buffer)
	{
		return new Double(Double.longBitsToDouble(buffer.readLong()));
	}

	@Override
	public void writeValue(Object value, ByteBuffer buffer)
	{
		buffer.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()));
	}
}
