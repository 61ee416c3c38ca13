/*
 * Holds an attribute made of an object identifier and an arbitrary encodable value, and writes
 * both as a two-element sequence in that order. The static decode runs the TYPE decoder over a
 * byte array and turns decoding failures into PKIXException.
 */
package com.melrinia.security.pkix.esf;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectIdentifierAttribute extends com.melrinia.security.pkix.primitive.PrimitiveBase {

	private PolicyOid identifier;
	private TaggedEncodable value;

	public final static Decoder2 TYPE = new ObjectIdentifierAttributeParser();

	public ObjectIdentifierAttribute(PolicyOid identifier, TaggedEncodable value) {
	    super(ObjectIdentifierAttribute.class);
		// The null check applies only here; the setters assign whatever they receive.
		PKIXUtils.verifyNotNull(identifier, value);
		this.identifier = identifier;
		this.value = value;
	}
	
	public PolicyOid getIdentifier() {
		return identifier;
	}

	public void setIdentifier(PolicyOid identifier) {
		this.identifier = identifier;
	}

	public TaggedEncodable getValue() {
		return value;
	}

	public void setValue(TaggedEncodable value) {
		this.value = value;
	}

	public static ObjectIdentifierAttribute decode(byte[] encoding) throws PKIXException {
		try {
			// The cast assumes TYPE produces an ObjectIdentifierAttribute; a DecodingException is
			// rethrown with the INCORRECT_DECODING_ASN1 code and the original exception as its
			// cause.
			return (ObjectIdentifierAttribute)BerUtil.decode(TYPE, encoding);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}
	
	@Override
	public void encode(Asn1Tag encoding, OutputStream stream)
			throws IOException {
		ASN1Sequence attr = new ASN1Sequence();
		attr.add(identifier);
		attr.add(value);
		attr.encode(encoding, stream);
	}

}
