package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Template;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PKIXObject;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * <pre>
 * Attribute ::= SEQUENCE {
 *   attrType OBJECT IDENTIFIER,
 *   attrValue SET OF AttributeValue }
    
 *   AttributeValue ::= ANY defined by attrType 
 * 
 * </pre>
 * 
 * 
 */
public class Attribute2 extends PKIXObject {
	/**
	 * Non-final with setters, unlike the constructor, which rejects nulls; the setters do not
	 * check for null.
	 */
	private ASN1ObjectIdentifier attrType;
	/**
	 * Holds the whole SET OF AttributeValue as one encodable value, so encode adds it to the
	 * sequence unchanged.
	 */
	private ASN1Parameters attrValue;
	public static final ASN1Template TEMPLATE = new OidAndContentParser();

	public Attribute2(ASN1ObjectIdentifier attrType, ASN1Parameters attrValue) {
		super(Attribute2.class);
		PKIXUtils.verifyNotNull(attrType, attrValue);
		this.attrType = attrType;
		this.attrValue = attrValue;
	}

	/**
	 * Decodes attribute from the bytes
	 * 
	 * @param encAttribute
	 *            attribute as array of bytes
	 * @return Attribute instance
	 * @throws PKIXException
	 *             if error decoding attribute from bytes
	 */
	public static Attribute2 decode(byte[] encAttribute) throws PKIXException {
		try {
			return (Attribute2) ASN1Decoder2.decode(TEMPLATE, encAttribute);
		} catch (ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}

	/**
	 * @param attrType
	 *            the attrType to set
	 */
	public void setAttrType(ASN1ObjectIdentifier attrType) {
		// No null check here, unlike the constructor; a null type would fail only at encoding
		// time.
		this.attrType = attrType;
	}

	/**
	 * @return the attrType
	 */
	public ASN1ObjectIdentifier getAttrType() {
		return attrType;
	}

	/**
	 * @param attrValue
	 *            the attrValue to set
	 */
	public void setAttrValue(ASN1Parameters attrValue) {
		this.attrValue = attrValue;
	}

	/**
	 * @return the attrValue
	 */
	public ASN1Parameters getAttrValue() {
		return attrValue;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void encode(ASN1Tag tag, OutputStream out) throws IOException {
		// The field order is fixed by the Attribute definition: the type first, then the value
		// set.
		ASN1Sequence sequence = new ASN1Sequence();
		sequence.add(attrType);
		sequence.add(attrValue);
		sequence.encode(tag, out);
	}
}
