package com.melrinia.util;

import com.melrinia.ui.FieldPath;

/**
 * Codec for beans to decode/encode bean values and to provide access to bean
 * properties.
 */
public class BeanCodec extends PrimitiveTypes {

	/**
	 * Constructor.
	 * 
	 * @param c
	 *            bean class
	 */
	public BeanCodec(Class c) {
		super(14, c);
	}

	/**
	 * Decodes from the buffer into the node and fills its properties from the
	 * decoded bean values.
	 * 
	 * @param node
	 *            DataNode
	 * @param buffer
	 *            ByteBuffer
	 */
	@Override
	public void decodeInto(DataNode node, ByteBuffer buffer) {
		if (node == null || !node.isFlag()) {
			visitFields(node, buffer);
		} else {
			// The position is saved because decode consumes the bean. When the node has children,
			// the same bytes are read again to fill them.
			int position = buffer.getPosition();
			Object value = decode(buffer);
			node.setValue(value);
			if (node.getChildCount() != 0) {
				buffer.setPosition(position);
				visitFields(node, buffer);
			}
		}
	}

	/**
	 * Decodes each field into the matching child of the node.
	 * 
	 * @param node
	 *            source data node
	 * @param buffer
	 *            ByteBuffer
	 */
	private void visitFields(DataNode node, ByteBuffer buffer) {
		int len = buffer.readUnsignedShort();
		for (int i = 0; i < len; i++) {
			// Fields are matched by index, so encoder and decoder must use the same field order. A
			// null child still makes the codec consume its bytes.
			DataNode child = (node == null) ? null : node.getChild(getFieldAt(i).getName());
			int tag = buffer.readUnsignedByte();
			// Tags up to 12 are built-in types, tags from 128 carry a type name.
			if (tag <= 12) {
				CodecFactory.getTypeAt(tag).decodeInto(child, buffer);
			} else if (tag < 128) {
				getFieldAt(i).getContainer().decodeInto(child, buffer);
			} else {
				CodecFactory.getTypeByName(buffer.readString()).decodeInto(child, buffer);
			}
		}
	}

	/**
	 * Decodes bean content and returns an instance of a bean.
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @return Object
	 */
	@Override
	public Object decode(ByteBuffer buffer) {
		try {
			Object result = getType().newInstance();

			int len = buffer.readUnsignedShort();
			for (int i = 0; i < len; i++) {
				final SortField field = getFieldAt(i);

				int tag = buffer.readUnsignedByte();
				Object value;

				// The tag rules are the same as in visitFields: up to 12 a built-in codec, 13..127
				// the field's own codec, and 128 or above followed by a codec name.
				if (tag <= 12) {
					value = CodecFactory.getTypeAt(tag).decode(buffer);
				} else if (tag < 128) {
					value = field.getContainer().decode(buffer);
				} else {
					value = CodecFactory.getTypeByName(buffer.readString()).decode(buffer);
				}

				field.setValue(result, value);
			}

			return result;
		} catch (Exception e) {
			// Any failure, including creating the bean instance, is rethrown unchecked with the
			// cause kept.
			throw new ChainedException2("", e);
		}
	}

	/**
	 * Encodes bean property values.
	 * 
	 * @param value
	 *            Object
	 * @param buffer
	 *            ByteBuffer
	 */
	@Override
	public void encode(Object value, ByteBuffer buffer) {
		int len = fieldCount();
		buffer.writeUnsignedShort(len);

		for (int i = 0; i < len; i++) {
			SortField field = getFieldAt(i);
			Object subValue = field.getValue(value);

			// Tag 0 marks a null field; no content bytes follow it.
			if (subValue == null) {
				buffer.writeUnsignedByte(0);
			} else {
				final ValueCodec fieldCodec;
				// The field's own codec is used only when the runtime class equals the declared
				// type exactly; a subclass gets the codec found for the value.
				if (field.getType() == subValue.getClass()) {
					fieldCodec = field.getContainer();
				} else {
					fieldCodec = CodecFactory.getTypeOf(subValue);
				}
				final int tag = fieldCodec.getTag();
				// Example: a constructed codec with tag 14 is written as 0x8E followed by its
				// name.
				if (fieldCodec.isConstructed() && fieldCodec != field.getContainer()) {
					// Flag the tag and write the codec name so the decoder can look it up.
					buffer.writeUnsignedByte(tag | 0x80);
					buffer.writeString(fieldCodec.getName());
				} else {
					buffer.writeUnsignedByte(tag);
				}
				fieldCodec.encode(subValue, buffer);
			}
		}
	}

	/**
	 * Always returns true.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isConstructed() {
		return true;
	}

	/**
	 * Returns value of the bean property column.
	 * 
	 * @param instance Object
	 * @param column Column
	 * @return Object
	 */
	@Override
	public Object getValue(Object instance, FieldPath column) {
		Object value = getField(column.getName()).getValue(instance);
		// A sub-column descends into the value using the codec for the value's runtime type.
		return column.getNext() == null ? value :
			CodecFactory.getTypeOf(value).getValue(value, column.getNext());
	}

}
