/*
 * Decodes a four-element sequence into a CertId: an algorithm identifier, two octet strings and an
 * integer. decode reads each element by the position the constructor registered it at.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class CertIdParser extends BaseDecoder { 
	public CertIdParser() {
		schema.add(AlgorithmIdentifier.TEMPLATE);
		// Both octet-string slots use the same decoder, so only their position tells them apart;
		// decode passes them to CertId in this order.
		schema.add(OctetStringValue.DECODER);
		schema.add(OctetStringValue.DECODER);
		schema.add(AsnInteger.DECODER);
	}
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence parser = parseElements(tag, input);
		AlgorithmIdentifier alg = (AlgorithmIdentifier)parser.get(0);
		OctetStringValue u1 = (OctetStringValue)parser.get(1);
		OctetStringValue u2 = (OctetStringValue)parser.get(2);
		AsnInteger serial = (AsnInteger)parser.get(3);
		
		return new CertId(alg, u1, u2, serial);
	}
}
