/*
 * Reads a sequence of an ESSCertIDv2s entry followed by an optional PolicyInformations entry and
 * builds a SignerInfoSet from them. The constructor registers the element decoders in order, and
 * decode reads the entries back by those same positions.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.PolicyInformations;

import java.io.InputStream;

final class EncapsulatedContentParser extends AbstractPrimitiveDecoder {

	public EncapsulatedContentParser() {
		builder.add(ESSCertIDv2s.TEMPLATE);
		builder.addOptional(PolicyInformations.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		// Index 0 is the required first entry, so the set is always built from it.
		SignerInfoSet signerInfoSet = new SignerInfoSet((ESSCertIDv2s)sequence.get(0));
		// Index 1 is the optional entry; if it is absent and comes back null, the cast lets null
		// through to setCertificate.
		signerInfoSet.setCertificate((PolicyInformations)sequence.get(1));
		return signerInfoSet;
	}

}
