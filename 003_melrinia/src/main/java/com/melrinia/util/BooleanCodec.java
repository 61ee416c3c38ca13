package com.melrinia.util;

/**
 * Codec for a constant boolean value; true and false are distinguished by
 * their type tags (2 and 1).
 */
public class BooleanCodec extends ValueCodec {

	private Boolean value;

	/** 
	 * Constructor for the given boolean value. 
	 * 
	 * @param v 
	 *         boolean value
	 * 
	 * */ 
	public BooleanCodec(boolean v) {
		// The value is carried only by the tag: true uses 2, false uses 1, and no content bytes
		// follow.
		super((v ? 2 : 1), BOOLEAN_WRAPPER);
		value = v ? Boolean.TRUE : Boolean.FALSE;
	}
	/**
	 * Sets the codec's value on the node if the node accepts a value.
	 * 
	 * @param node 
	 *          target node
	 * @param buffer 
	 *          source data
	 */
	@Override
	public void decodeInto(DataNode node, ByteBuffer buffer) {
		if(node != null && node.isFlag()) node.setValue(value);
	}

	/** 
	 * @param buffer 
	 *            source byte buffer, not read
	 * @return the boolean value of this codec
	 */
	@Override
	public Object decode(ByteBuffer buffer) { return value; }

	/**
	 * Encodes boolean value: for true the preceding tag byte is replaced by 2.
	 * 
	 * @param value
	 * @param buffer
	 */
	@Override
	public void encode(Object value, ByteBuffer buffer) { 
		if(((Boolean)value).booleanValue()) {
			// This assumes the byte just before the position is the tag already written. It steps
			// back and overwrites that byte with 2, while false writes nothing.
			buffer.setPosition(buffer.getPosition() - 1);
			buffer.writeUnsignedByte(2);
		}
	}

}
