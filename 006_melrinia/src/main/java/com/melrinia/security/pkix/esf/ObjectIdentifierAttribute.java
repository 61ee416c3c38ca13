package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Type;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OID paired with an arbitrary ASN.1 value, encoded as a two-element SEQUENCE.
 */
public class ObjectIdentifierAttribute extends com.melrinia.security.pkix.primitive.EncodableStructure {

	private ASN1ObjectIdentifier identifier;
	private com.melrinia.security.asn1.ASN1Value value;

	public final static ASN1Type TYPE = new ObjectIdentifierAttributeParser();

	public ObjectIdentifierAttribute(ASN1ObjectIdentifier identifier, com.melrinia.security.asn1.ASN1Value value) {
	    super(ObjectIdentifierAttribute.class);
		// Only the constructor rejects nulls. The setters accept null, and encode would then add a
		// null element.
		PKIXUtils.verifyNotNull(identifier, value);
		this.identifier = identifier;
		this.value = value;
	}
	
	public ASN1ObjectIdentifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(ASN1ObjectIdentifier identifier) {
		this.identifier = identifier;
	}

	public com.melrinia.security.asn1.ASN1Value getValue() {
		return value;
	}

	public void setValue(com.melrinia.security.asn1.ASN1Value value) {
		this.value = value;
	}

	/**
	 * Decoding errors surface as PKIXException code 2, the same code IssuerAndSerialNumber uses.
	 */
	public static ObjectIdentifierAttribute decode(byte[] encoding) throws PKIXException {
		try {
			return (ObjectIdentifierAttribute)ASN1Decoder.decodeBytes(TYPE, encoding);
		} catch (ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}
	
	@Override
	public void encode(ASN1Tag encoding, OutputStream stream)
			throws IOException {
		// Identifier must precede the value, matching the parser's element order.
		ASN1Sequence attr = new ASN1Sequence();
		attr.add(identifier);
		attr.add(value);
		attr.encode(encoding, stream);
	}

}
