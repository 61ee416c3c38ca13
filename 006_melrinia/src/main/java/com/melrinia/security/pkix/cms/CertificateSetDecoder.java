/*
 * Parses a sequence with two optional context-tagged sets, [0] of certificate choices and [1] of
 * revocation info choices, and copies them into a new CertificateRevocationSet.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class CertificateSetDecoder extends AbstractPrimitiveDecoder {
	public CertificateSetDecoder() {
		builder.addOptional(Asn1Tag.valueOf(0L),
				TaggedValueSet.decoderFor(CertificateChoices.TEMPLATE));
		builder.addOptional(Asn1Tag.valueOf(1L),
				TaggedValueSet.decoderFor(RevocationInfoChoice.DECODER));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream encoded) {
		ASN1Sequence parsed = decodeSequence(tag, encoded);
		CertificateRevocationSet result = new CertificateRevocationSet();
		// Indexes 0 and 1 follow the order of the addOptional calls in the constructor, so
		// reordering those calls would swap certificates and CRLs.
		result.setCertificates((TaggedValueSet) parsed.get(0));
		result.setCrls((TaggedValueSet) parsed.get(1));
		return result;
	}
}
