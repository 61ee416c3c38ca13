package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Представляет тип {@link Attribute X.501 Attribute}.
 */
public class Attribute extends TaggedPrimitive {

	/** Тип определяет семантику и ожидаемый синтаксис атрибута. */
	private final PolicyOid type;
	/** Множество структур ASN.1 - значений для типа. */
	private final TaggedValueSet values;

	/**
	 * Создает новый объект.
	 */
	public Attribute(final PolicyOid type, final TaggedValueSet values) {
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
	public Attribute(final PolicyOid type, final TaggedEncodable value) throws PKIXException {
		super(Attribute.class);
		debug("type = " + type + ", value = " + value);
		this.type = type;
		values = new TaggedValueSet();
		try {
			ASN1Any buffer = new ASN1Any(BerUtil.encode(value));
			values.add(buffer);
		} catch (DecodingException e) {
			// Encoding failures become PKIXException with code 2.
			throw new PKIXException(2, e);
		}
	}

	/**
	 * Возвращает тип данного элемента.
	 */
	public PolicyOid getType() {
		return type;
	}

	/**
	 * Возвращает множество значений.
	 */
	public TaggedValueSet getValues() {
		return values;
	}

	/**
	 * Возвращает первое значение. Если значений много, отбрасывает остальные.
	 * 
	 * @throws PKIXException
	 *             в случае ошибки декодирования
	 */
	public TaggedEncodable getValue(final Decoder2 template) throws PKIXException {
		debug("template = " + template);
		try {
			TaggedEncodable component = values.get(0);
			return ((ASN1Any) component).decode(template);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	@Override
	public void encode(final Asn1Tag tag, final OutputStream out) throws IOException {
		final ASN1Sequence enc = new ASN1Sequence();
		// The field order is fixed: the type OID first, then the value set.
		enc.add(type);
		enc.add(values);
		enc.encode(tag, out);
	}

	public static final Decoder2 TEMPLATE = new AttributeDecoder();

	@Override
	public String toString() {
		return new StringBuilder("Attribute [oid=").append(type).append(", values=").append(values).append("]")
				.toString();
	}

}
