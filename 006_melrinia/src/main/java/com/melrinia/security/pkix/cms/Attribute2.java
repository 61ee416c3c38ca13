package com.melrinia.security.pkix.cms;

import com.melrinia.util.BerUtil;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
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
public class Attribute2 extends PrimitiveBase {
	/**
	 * Non-final with setters, unlike the constructor, which rejects nulls; the setters do not
	 * check for null.
	 */
	private PolicyOid attrType;
	/**
	 * Holds the whole SET OF AttributeValue as one encodable value, so encode adds it to the
	 * sequence unchanged.
	 */
	private TaggedEncodable attrValue;
	public static final Decoder2 TEMPLATE = new OidAndContentParser();

	public Attribute2(PolicyOid attrType, TaggedEncodable attrValue) {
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
			return (Attribute2) BerUtil.decode(TEMPLATE, encAttribute);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}

	/**
	 * @param attrType
	 *            the attrType to set
	 */
	public void setAttrType(PolicyOid attrType) {
		// No null check here, unlike the constructor; a null type would fail only at encoding
		// time.
		this.attrType = attrType;
	}

	/**
	 * @return the attrType
	 */
	public PolicyOid getAttrType() {
		return attrType;
	}

	/**
	 * @param attrValue
	 *            the attrValue to set
	 */
	public void setAttrValue(TaggedEncodable attrValue) {
		this.attrValue = attrValue;
	}

	/**
	 * @return the attrValue
	 */
	public TaggedEncodable getAttrValue() {
		return attrValue;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		// The field order is fixed by the Attribute definition: the type first, then the value
		// set.
		ASN1Sequence sequence = new ASN1Sequence();
		sequence.add(attrType);
		sequence.add(attrValue);
		sequence.encode(tag, out);
	}
}
