/*
 * Decodes a signature block into an OcspSignature: an algorithm identifier, a bit-string signature
 * and an optional certificate chain under explicit tag [0]. These are the same three trailing
 * elements that BasicOCSPResponseParser reads after ResponseData.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.x509.CertificateChain;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedObject2;

import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class SignedDataParser extends BaseDecoder { 
	public SignedDataParser() {
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(BitString.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(0), CertificateChain.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence parser = parseElements(tag, input);
		AlgorithmIdentifier alg = (AlgorithmIdentifier)parser.get(0);
		BitString signature = (BitString)parser.get(1);
		TaggedObject2 certs = (TaggedObject2)parser.get(2);
		
		OcspSignature s = new OcspSignature(alg, signature);
		// Slot 2 is null when tag [0] was absent, so the certs stay null.
		s.setCerts(certs == null ? null : (CertificateChain) certs.getValue());
		return s;
	}
}
