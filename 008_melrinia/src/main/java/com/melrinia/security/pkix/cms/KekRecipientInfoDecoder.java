package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.crl.HashValueDecoder;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KekRecipientInfoDecoder extends AbstractSequenceDecoder {

	/**
	 * Indexes: 0 OID, 1 algorithm, 2 optional [0] key identifier.
	 */
	public KekRecipientInfoDecoder() {
		template.add(PolicyOid.DECODER);
		template.add(AlgorithmIdentifier.TEMPLATE);
		template.addOptional(Asn1Tag.valueOf(0L), new HashValueDecoder());
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag optionalTag,
			final InputStream input) {
		ASN1Sequence seq = readSequence(optionalTag, input);
		KekRecipientInfo info = new KekRecipientInfo(seq.<PolicyOid> get(0),
				seq.<AlgorithmIdentifier> get(1));
		// Index 2 may be absent, in which case null is passed to the setter.
		info.setKeyIdentifier(seq.<OctetStringValue> get(2));
		return info;
	}
}
