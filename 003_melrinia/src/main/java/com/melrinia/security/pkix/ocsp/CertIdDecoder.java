/*
 * Decodes a four-element sequence into a CertID. The constructor registers element decoders in
 * wire order: an algorithm identifier, two octet strings and an integer. decode then reads the
 * parsed elements back by those same positions.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class CertIdDecoder extends BaseDecoder {

	/**
	 * The order of these schema entries fixes the indices used in decode, so inserting or
	 * reordering one shifts every seq.get index there.
	 */
	public CertIdDecoder() {
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(OctetStringValue.DECODER);
		schema.add(OctetStringValue.DECODER);
		schema.add(AsnInteger.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		ASN1Sequence seq = parseElements(tag, is);

		AlgorithmIdentifier hashAlgorithm = (AlgorithmIdentifier) seq.get(0);
		OctetStringValue issuerNameHash = (OctetStringValue) seq.get(1);
		OctetStringValue issuerKeyHash = (OctetStringValue) seq.get(2);
		AsnInteger serialNumber = (AsnInteger) seq.get(3);

		return new CertID(hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber);
	}

}
