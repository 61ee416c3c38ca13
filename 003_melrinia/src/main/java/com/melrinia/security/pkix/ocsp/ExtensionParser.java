package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1OctetString;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;

import java.io.InputStream;

/**
 * Parses an OID followed by an octet string and builds ResponseBytes, despite the class name.
 */
final class ExtensionParser extends SequenceParser {
	public ExtensionParser() {
		elements.append(ASN1ObjectIdentifier.TEMPLATE);
		elements.append(ASN1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence p = super.parseSequence(tag, input);
		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)p.get(0);
		ASN1OctetString response = (ASN1OctetString)p.get(1);
		
		// The octet string content is kept undecoded; its meaning depends on the OID.
		return new ResponseBytes(oid, response);
	}
}
