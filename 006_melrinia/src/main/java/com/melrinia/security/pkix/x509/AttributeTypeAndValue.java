package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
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

	private ASN1ObjectIdentifier type;
	private AttributeValue value;

	/**
	 * Creates a single attribute from type identifier and asn1 parameter
	 */
	public AttributeTypeAndValue(ASN1ObjectIdentifier type,
			ASN1Parameters value) {
		super(AttributeTypeAndValue.class);

		this.type = type;
		if (value instanceof AttributeValue) {
			this.value = (AttributeValue) value;
		} else {
			byte[] bytes = ASN1Decoder2.toBytes(value);
			try {
				this.value = AttributeValue.decode(bytes);
			} catch (ASN1Exception e) {
				// If that round trip fails, value stays null and the constructor still completes.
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
	public AttributeTypeAndValue(ASN1ObjectIdentifier type, String value) throws ASN1Exception, CharConversionException {
		super(AttributeTypeAndValue.class);

		this.type = type;
		DirectoryStringValue directoryValue;
		// Country and serial number use a printable string; every other type uses the default
		// directory string form.
		if (type.equals(NameAttribute.C.getOid()) || type.equals(NameAttribute.SERIALNUMBER.getOid())) {
			directoryValue = new DirectoryStringValue(new PrintableStringValue(value));
		} else {
			directoryValue = new DirectoryStringValue(value);
		}
		// The directory string is encoded and decoded again so the stored value is always an
		// AttributeValue.
		this.value = AttributeValue.decode(ASN1Decoder2.toBytes(directoryValue));
	}

	public void setType(ASN1ObjectIdentifier type) {
		this.type = type;
	}

	public void setValue(AttributeValue value) {
		this.value = value;
	}

	public ASN1ObjectIdentifier getType() {
		return type;
	}

	public AttributeValue getValue() {
		return value;
	}

	public String toDisplayString() throws ASN1Exception {
		String typeDesc = type.toString();
		// Assumes the value parses as a directory string; other value types make this fail.
		String codedValue = ((DirectoryStringValue) value.parse(DirectoryStringValue.DEFAULT_TYPE)).toString();
		NameAttribute attribute = NameAttribute.fromOid(typeDesc);
		// Known attributes show their short name; unknown ones fall back to the dotted identifier.
		if (attribute != null) {
			return attribute.toString() + " = " + codedValue;
		} else {
			return typeDesc + " = " + codedValue;
		}
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream stream) throws IOException {
		ASN1Encoder collector = new ASN1Encoder();
		// Type is written before value; the decoder relies on this order.
		collector.add(type);
		collector.add(value);
		collector.encode(tag, stream);
	}

	public static final ASN1Decoder TEMPLATE = new AttributeTypeAndValueDecoder();

	@Override
	public String toString() {
		return "AttrValueAssertion [type=" + type + ", value=" + value + "]";
	}

}
