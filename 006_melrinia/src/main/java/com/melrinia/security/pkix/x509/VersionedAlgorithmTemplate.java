package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Reads version, object identifier, algorithm identifier and bit string in that order.
 */
final class VersionedAlgorithmTemplate extends AbstractPrimitiveDecoder {

	public VersionedAlgorithmTemplate() {
		builder.add(Version2.TEMPLATE);
		builder.append(ASN1ObjectIdentifier.TEMPLATE);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1BitString.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream stream) {

		ASN1Encoder collected = decodeSequence(tag, stream);

		// Positional casts depend on the builder order above.
		return new TypedAlgorithmInfo((Version2) collected.get(0),
				(ASN1ObjectIdentifier) collected.get(1),
				(AlgorithmIdentifier) collected.get(2),
				(Asn1BitString) collected.get(3));
	}

}
