/*
 * Holds an attribute as a PolicyOid paired with a generic ASN.1 value, written as a two-element
 * SEQUENCE of oid then value. The constructor turns any TaggedEncodable into an Asn1Value, and the
 * static decode parses bytes through the shared TEMPLATE parser.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class AttributeTypeAndValue extends PrimitiveBase {
	public AttributeTypeAndValue(PolicyOid oid, TaggedEncodable value) {
		super(AttributeTypeAndValue.class);
		debug("oid = " + oid + ", value = " + value);
		this.oid = oid;
		// An Asn1Value is kept as given. Any other value is encoded with BerUtil and decoded back
		// with Asn1Value.DECODER. If that decoding throws, only a warning is logged and the field
		// stays null, so getValue then returns null.
		if (value instanceof Asn1Value)
			this.value = (Asn1Value)value;
		else {
			byte[] data = BerUtil.getEncoded(value);
			try {
				this.value =
						(Asn1Value)BerUtil.decode(Asn1Value.DECODER, data);
			} catch (DecodingException e) {
				warn("InvalidBERException while decoding as ASN1Any");
			}
		}
	}

	/**
	 * @return the oid
	 */
	public PolicyOid getOid() {
		return oid;
	}

	/**
	 * @return the value
	 */
	public Asn1Value getValue() {
		return value;
	}

	@Override
	public void encode(Asn1Tag asn1Tag, OutputStream out) throws IOException {
		// Uses the tag the caller passes rather than a fixed one. The elements go in as added, oid
		// before value.
		final ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(oid);
		seq.addElement(value);
		seq.encode(asn1Tag, out);
	}
	
	/**
	 * Any DecodingException becomes a PKIXException with the INCORRECT_DECODING_ASN1 code. The
	 * cast relies on TEMPLATE producing an AttributeTypeAndValue.
	 */
	public static AttributeTypeAndValue decode(byte[] data) throws PKIXException {
		try {
			return (AttributeTypeAndValue)BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}
	
	private final PolicyOid oid;
	private Asn1Value value;
	
	public static final PkixPrimitiveParser TEMPLATE = new PkixPrimitiveParser();

	@Override
	public String toString() {
		return "AttributeTypeAndValue [oid=" + oid + ", value=" + value + "]";
	}
}
