/*
 * Decodes a SEQUENCE of an OID, an algorithm identifier and an optional octet string under tag 0
 * into a KekRecipientInfo. The builder order fixes the positions that decode reads. The octet
 * string is attached through setEncryptedKey after construction rather than passed to the
 * constructor.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.Asn1OctetStringDecoder;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KekRecipientInfoDecoder extends AbstractPrimitiveDecoder {

	public KekRecipientInfoDecoder() {
		builder.add(PolicyOid.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		// Tag 0 marks the only optional element, which is why it comes last and is read at index
		// 2.
		builder.addOptional(Asn1Tag.valueOf(0L), new Asn1OctetStringDecoder());
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag optionalTag,
			final InputStream input) {
		ASN1Sequence seq = decodeSequence(optionalTag, input);
		KekRecipientInfo info = new KekRecipientInfo((PolicyOid) seq.get(0),
				(AlgorithmIdentifier) seq.get(1));
		info.setEncryptedKey((OctetStringValue) seq.get(2));
		return info;
	}
}
