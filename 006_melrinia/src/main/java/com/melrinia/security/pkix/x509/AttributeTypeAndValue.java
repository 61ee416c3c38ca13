/*
 * Holds one attribute type OID paired with its value and encodes the pair as a sequence. Both
 * constructors bring the value into AttributeValue form, and anything else is BER-encoded with
 * BerUtil.toBytes and decoded back. The string constructor first chooses the directory string form
 * from the type. toDisplayString works the other way: it parses the value as a directory string
 * and labels it with a NameAttribute name when the OID is known.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.AttributeValue;
import com.melrinia.security.asn1.PrintableStringValue;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.support.DirectoryStringValue;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Attribute type and value pair
 * 
 */
public class AttributeTypeAndValue extends TaggedPrimitive {

	private PolicyOid type;
	private AttributeValue value;

	/**
	 * Creates a single attribute from type identifier and asn1 parameter
	 */
	public AttributeTypeAndValue(PolicyOid type,
			TaggedEncodable value) {
		super(AttributeTypeAndValue.class);

		this.type = type;
		// An AttributeValue is kept as the same instance, while other encodables go through a BER
		// round trip.
		if (value instanceof AttributeValue) {
			this.value = (AttributeValue) value;
		} else {
			byte[] bytes = BerUtil.toBytes(value);
			try {
				this.value = AttributeValue.decode(bytes);
			} catch (DecodingException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Creates a single attribute value assertion for a x500 directory
	 * 
	 * @param type
	 *            object identifier of attribute's type
	 * @param value
	 *            string representation of the value
	 */
	public AttributeTypeAndValue(PolicyOid type, String value) throws DecodingException, CharConversionException {
		super(AttributeTypeAndValue.class);

		this.type = type;
		DirectoryStringValue directoryValue;
		// Country and serial number types get a PrintableString-based value, and all other types
		// use DirectoryStringValue's own choice of string type.
		if (type.equals(NameAttribute.C.getOid()) || type.equals(NameAttribute.SERIALNUMBER.getOid())) {
			directoryValue = new DirectoryStringValue(new PrintableStringValue(value));
		} else {
			directoryValue = new DirectoryStringValue(value);
		}
		// Encoding and then re-decoding leaves value in the same AttributeValue form that the
		// other constructor produces.
		this.value = AttributeValue.decode(BerUtil.toBytes(directoryValue));
	}

	public void setType(PolicyOid type) {
		this.type = type;
	}

	public void setValue(AttributeValue value) {
		this.value = value;
	}

	public PolicyOid getType() {
		return type;
	}

	public AttributeValue getValue() {
		return value;
	}

	public String toDisplayString() throws DecodingException {
		String typeDesc = type.toString();
		// The value is reinterpreted with DirectoryStringValue.DEFAULT_TYPE on every call, and
		// nothing is cached.
		String codedValue = ((DirectoryStringValue) value.parse(DirectoryStringValue.DEFAULT_TYPE)).toString();
		// The lookup uses the OID's string form, and an unknown OID yields null, so the raw OID
		// text becomes the label.
		NameAttribute attribute = NameAttribute.fromOid(typeDesc);
		if (attribute != null) {
			return attribute.toString() + " = " + codedValue;
		} else {
			return typeDesc + " = " + codedValue;
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence collector = new ASN1Sequence();
		collector.add(type);
		collector.add(value);
		collector.encode(tag, stream);
	}

	public static final Decoder2 TEMPLATE = new AttributeTypeAndValueDecoder();

	@Override
	public String toString() {
		return "AttrValueAssertion [type=" + type + ", value=" + value + "]";
	}

}
