/*
 * Decodes a DER sequence into a BasicOCSPResponse. The constructor registers the element decoders
 * in order, and decode reads the parsed elements back by that same position. The fourth element is
 * an optional certificate chain under explicit context tag [0], which is attached only when
 * present.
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

final class BasicOCSPResponseParser extends BaseDecoder { 

	/**
	 * The order of these calls fixes the indexes used in decode, so the two must change together.
	 */
	public BasicOCSPResponseParser() {
		schema.add(ResponseData.DECODER);
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(BitString.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(
				Asn1Tag.valueOf(0), CertificateChain.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence p = parseElements(tag, input);
		ResponseData u1 = (ResponseData)p.get(0);
		AlgorithmIdentifier u2 = (AlgorithmIdentifier)p.get(1);
		BitString u3 = (BitString)p.get(2);
		TaggedObject2 u4 = (TaggedObject2)p.get(3);
		BasicOCSPResponse br = new BasicOCSPResponse(u1, u2, u3);
		// Slot 3 is null when tag [0] was absent, so the certs stay null instead of being
		// unwrapped from a missing wrapper.
		br.setCerts(u4 == null ? null : (CertificateChain) u4.getValue());
		return br;
	}
}
