package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.HashValueDecoder;
import com.melrinia.crl.ObjectId;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KekRecipientInfoDecoder extends AbstractSequenceDecoder {

	/**
	 * Indexes: 0 OID, 1 algorithm, 2 optional [0] key identifier.
	 */
	public KekRecipientInfoDecoder() {
		template.add(ObjectId.decoder);
		template.add(AlgorithmIdentifier.TEMPLATE);
		template.addOptional(Tag.tagged(0L), new HashValueDecoder());
	}

	@Override
	public final Asn1Value decodeValue(final Tag optionalTag,
			final InputStream input) {
		Sequence seq = readSequence(optionalTag, input);
		KekRecipientInfo info = new KekRecipientInfo(seq.<ObjectId> get(0),
				seq.<AlgorithmIdentifier> get(1));
		// Index 2 may be absent, in which case null is passed to the setter.
		info.setKeyIdentifier(seq.<HashValue> get(2));
		return info;
	}
}
