/*
 * Holds a choice of either a NULL or EncryptionParameters, with the type field recording which one
 * the inherited wrapped value is. The constructor is package-private, so outside code builds one
 * through ofNull, ofParameters or fromBytes, which decodes through TEMPLATE. The typed getters
 * cast wrapped only when the type matches and otherwise return null, so callers should test isNull
 * or isGost28147Parameters first.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Null;
import com.melrinia.security.pkix.exception.PKIXException;

/**
 * Представляет тип {@link GOST28147WrapParameters}.
 */
public class GOST28147WrapParameters extends TaggedPrimitive2 {

	/**
	 * Вид содержимого структуры.
	 */
	private final Type type;

	GOST28147WrapParameters(final Type type, final TaggedEncodable value) {
		super(GOST28147WrapParameters.class, value);
		debug("type = " + type + ", value = " + value);
		this.type = type;
	}

	/**
	 * Фабрика для структуры со значением NULL.
	 */
	public static GOST28147WrapParameters ofNull() {
		return new GOST28147WrapParameters(Type.NULL, new Asn1Null());
	}

	/**
	 * Фабрика для структуры с параметрами шифрования.
	 */
	public static GOST28147WrapParameters ofParameters(final EncryptionParameters parameters) {
		return new GOST28147WrapParameters(Type.GOST28147_PARAMETERS, parameters);
	}

	public Type getType() {
		return type;
	}

	@Override
	public Asn1Tag getTag() {
		// Any type other than NULL, including UNKNOWN, reports the EncryptionParameters tag.
		if (type == Type.NULL)
			return Asn1Null.TAG;
		else
			return EncryptionParameters.TAG;
	}

	/**
	 * Возвращает значение NULL, если структура содержала такое.
	 */
	public Asn1Null getNullValue() {
		if (type == Type.NULL)
			return (Asn1Null) wrapped;
		else
			return null;
	}

	/**
	 * Возвращает параметры шифрования, если структура содержала такие.
	 */
	public EncryptionParameters getGost28147Parameters() {
		if (type == Type.GOST28147_PARAMETERS)
			return (EncryptionParameters) wrapped;
		else
			return null;
	}

	/**
	 * For UNKNOWN, both this method and isGost28147Parameters return false.
	 */
	public boolean isNull() {
		if (type == Type.NULL)
			return true;
		else
			return false;
	}

	public boolean isGost28147Parameters() {
		if (type == Type.GOST28147_PARAMETERS)
			return true;
		else
			return false;
	}

	public static GOST28147WrapParameters fromBytes(final byte[] data) throws PKIXException {
		try {
			return (GOST28147WrapParameters) BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			// Decoding errors are rewrapped as PKIXException, keeping the cause.
			throw new PKIXException(2, e);
		}
	}

	public static final Decoder2 TEMPLATE = new GOST28147WrapParametersDecoder();

	/**
	 * Указывает, что находится внутри структуры.
	 */
	public static enum Type {

		NULL, GOST28147_PARAMETERS, UNKNOWN;

		/**
		 * Returns a separate array of all constants, so changes to it do not reach other callers.
		 */
		public static Type[] copyValues() {
			return values().clone();
		}
	}

}
