package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Integer;
import com.melrinia.security.asn1.ASN1OctetString;
import com.melrinia.security.asn1.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1Value;
import com.melrinia.security.pkix.primitive.SequenceParser;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Parses CertId: hash algorithm, two octet strings and the serial integer, in that order.
 */
final class CertIdParser extends SequenceParser { 
	public CertIdParser() {
		elements.append(AlgorithmIdentifier.TEMPLATE);
		elements.append(ASN1OctetString.TEMPLATE);
		elements.append(ASN1OctetString.TEMPLATE);
		elements.append(ASN1Integer.TEMPLATE);
	}
	@Override
	public final ASN1Value parse(ASN1Tag tag, InputStream input) {
		ASN1Sequence parser = super.parseSequence(tag, input);
		AlgorithmIdentifier alg = (AlgorithmIdentifier)parser.get(0);
		ASN1OctetString u1 = (ASN1OctetString)parser.get(1);
		ASN1OctetString u2 = (ASN1OctetString)parser.get(2);
		ASN1Integer serial = (ASN1Integer)parser.get(3);
		
		// Octet strings are passed in encoded order; swapping them changes the identity being
		// matched.
		return new CertId(alg, u1, u2, serial);
	}
}
