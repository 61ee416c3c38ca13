package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Set;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Представляет тип {@link Attribute X.501 Attribute}.
 */
public class Attribute extends TaggedPrimitive {

	/** Тип определяет семантику и ожидаемый синтаксис атрибута. */
	private final ASN1ObjectIdentifier type;
	/** Множество структур ASN.1 - значений для типа. */
	private final ASN1Set values;

	/**
	 * Создает новый объект.
	 */
	public Attribute(final ASN1ObjectIdentifier type, final ASN1Set values) {
		super(Attribute.class);
		debug("type = " + type + ", values = " + values);
		this.type = type;
		this.values = values;
	}

	/**
	 * Создает одноэлементное множество значений.
	 * 
	 * @throws PKIXException
	 *             в случае ошибки кодирования
	 */
	public Attribute(final ASN1ObjectIdentifier type, final ASN1Parameters value) throws PKIXException {
		super(Attribute.class);
		debug("type = " + type + ", value = " + value);
		this.type = type;
		values = new ASN1Set();
		try {
			ASN1Any buffer = new ASN1Any(ASN1Decoder2.encode(value));
			values.add(buffer);
		} catch (ASN1Exception e) {
			// Encoding failures become PKIXException with code 2.
			throw new PKIXException(2, e);
		}
	}

	/**
	 * Возвращает тип данного элемента.
	 */
	public ASN1ObjectIdentifier getType() {
		return type;
	}

	/**
	 * Возвращает множество значений.
	 */
	public ASN1Set getValues() {
		return values;
	}

	/**
	 * Возвращает первое значение. Если значений много, отбрасывает остальные.
	 * 
	 * @throws PKIXException
	 *             в случае ошибки декодирования
	 */
	public ASN1Parameters getValue(final ASN1Decoder template) throws PKIXException {
		debug("template = " + template);
		try {
			ASN1Parameters component = values.get(0);
			return ((ASN1Any) component).decode(template);
		} catch (ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}

	@Override
	public void encode(final ASN1Tag tag, final OutputStream out) throws IOException {
		final ASN1Encoder enc = new ASN1Encoder();
		// The field order is fixed: the type OID first, then the value set.
		enc.add(type);
		enc.add(values);
		enc.encode(tag, out);
	}

	public static final ASN1Decoder TEMPLATE = new AttributeDecoder();

	@Override
	public String toString() {
		return new StringBuilder("Attribute [oid=").append(type).append(", values=").append(values).append("]")
				.toString();
	}

}
