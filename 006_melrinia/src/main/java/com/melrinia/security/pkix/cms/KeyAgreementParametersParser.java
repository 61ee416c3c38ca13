/*
 * Reads a sequence of an algorithm identifier, an octet string and an issuer-serial value, all
 * required, and builds a CertificateIdentifier from them. The decoders are registered in the
 * constructor in the same order in which decode reads the entries by index.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.IssuerSerial;

import java.io.InputStream;

final class KeyAgreementParametersParser extends AbstractPrimitiveDecoder {

	public KeyAgreementParametersParser() {
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
		builder.add(IssuerSerial.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		// Indexes 0, 1 and 2 follow the registration order above, so both must change together.
		return new CertificateIdentifier(
				(AlgorithmIdentifier)sequence.get(0),
				(OctetStringValue)sequence.get(1),
				(IssuerSerial)sequence.get(2)
				);
	}

}
