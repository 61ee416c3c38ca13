/*
 * Decodes a SEQUENCE of two optional sets, certificates under tag 0 and revocation entries under
 * tag 1, into an OriginatorInfo that is filled through its setters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.crl.ChoiceSet;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class OriginatorInfoDecoder extends AbstractPrimitiveDecoder {

	public OriginatorInfoDecoder() {
		builder.addOptional(Asn1Tag.valueOf(0L), ChoiceSet.setOf(CertificateChoices.TEMPLATE));
		builder.addOptional(Asn1Tag.valueOf(1L), ChoiceSet.setOf(RevocationInfoChoice.PARSER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag optionalTag, InputStream input) {
		ASN1Sequence seq = decodeSequence(optionalTag, input);
		OriginatorInfo info = new OriginatorInfo();
		// Indices 0 and 1 follow the builder order, certificates first and then revocation
		// entries.
		info.setCertificates(seq.<ChoiceSet>get(0));
		info.setCrls(seq.<ChoiceSet>get(1));
		return info;
	}
}
