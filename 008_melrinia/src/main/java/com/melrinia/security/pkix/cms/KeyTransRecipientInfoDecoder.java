package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Value;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.primitive.AbstractSequenceDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.IssuerAndSerial;

import java.io.InputStream;

final class KeyTransRecipientInfoDecoder extends AbstractSequenceDecoder {

	/**
	 * Template order matches KeyTransRecipientInfo.encode: algorithm, hash value,
	 * issuer-and-serial.
	 */
	public KeyTransRecipientInfoDecoder() {
		template.add(AlgorithmIdentifier.TEMPLATE);
		template.add(HashValue.decoder);
		template.add(IssuerAndSerial.decoder);
	}

	@Override
	public final Asn1Value decodeValue(final Tag optionalTag,
			final InputStream input) {
		// All three elements are required, so the indexes 0 to 2 are always present.
		Sequence seq = readSequence(optionalTag, input);
		return new KeyTransRecipientInfo(seq.<AlgorithmIdentifier> get(0),
				seq.<HashValue> get(1), seq.<IssuerAndSerial> get(2));
	}
}
