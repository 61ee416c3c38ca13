package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;

import java.io.InputStream;

/**
 * Parses a SEQUENCE of a required type OID and an optional [0]-tagged OCTET STRING.
 */
final class OtherRevocationInfoParser extends com.melrinia.security.pkix.primitive.SequenceParser {

	public OtherRevocationInfoParser() {
		structure.addRequired(new com.melrinia.security.asn1.ASN1ObjectIdentifierType());
		structure.addOptional(new com.melrinia.security.asn1.ASN1TaggedType(com.melrinia.security.asn1.ASN1Tag.contextSpecific(0L), new com.melrinia.security.asn1.ASN1OctetStringType()));
	}

	@Override
	public final com.melrinia.security.asn1.ASN1Object decode(com.melrinia.security.asn1.ASN1Tag encoding, InputStream stream) {
		com.melrinia.security.asn1.ASN1Sequence data = decodeSequence(encoding, stream);
		ASN1ObjectIdentifier type = (ASN1ObjectIdentifier)data.get(0);
		// Slot 1 is null when the [0] element is absent. Otherwise the octet string is unwrapped
		// from its tag, so info stays null rather than failing.
		com.melrinia.security.asn1.ASN1OctetString value = data.get(1) == null ? null : (com.melrinia.security.asn1.ASN1OctetString)((com.melrinia.security.asn1.ASN1TaggedObject)data.get(1)).getObject();
		OtherRevocationInfo info = new OtherRevocationInfo(type);
		info.setInfo(value);
		return info;
	}

}
