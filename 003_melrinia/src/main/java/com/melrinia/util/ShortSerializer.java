package com.melrinia.util;

/**
 * Codec-сериализатор для типа java.lang.Short
 *
 */
public class ShortSerializer extends ValueCodec
{
	/**
	 * Конструктор
	 */
	public ShortSerializer()
	{
		super(4, ValueCodec.SHORT_WRAPPER);
	}

	/**
	 * Прочитать значение в узел либо пропустить его
	 * @param dn дата-нода
	 * @param bb буфер
	 */
	@Override
	public void decodeInto(DataNode dn, ByteBuffer bb)
	{
		// The value is read only when the node is flagged; otherwise its two bytes are skipped so
		// the buffer stays aligned for the next field.
		if (dn != null && dn.isFlag())
			dn.setValue(decode(bb));
		else
			bb.skip(2);
	}

	/**
	 * Прочитать значение
	 * @param bb буфер
	 * @return Object
	 */
	@Override
	public Object decode(ByteBuffer bb)
	{
		// Reads two bytes from the buffer, matching the skip of 2 above.
		return new Short(bb.readShort());
	}

	/**
	 * Записать значение поля
	 * @param obj значение
	 * @param bb буфер
	 */
	@Override
	public void encode(Object obj, ByteBuffer bb)
	{
		bb.writeShort(((Short)obj).shortValue());
	}
}
