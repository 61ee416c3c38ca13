package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class MessageImprintDecoder extends AbstractPrimitiveDecoder {

	public MessageImprintDecoder() {
		super();
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
		// Decodes through builder directly rather than decodeSequence; both fields are required,
		// and nulls reach the MessageImprint constructor.
		ASN1Encoder encoder = (ASN1Encoder) builder.decode(tag, is);
		AlgorithmIdentifier hashAlgorithm = (AlgorithmIdentifier) encoder.get(0);
		Asn1OctetString hashedMessage = (Asn1OctetString) encoder.get(1);

		return new MessageImprint(hashAlgorithm, hashedMessage);
	}
}
