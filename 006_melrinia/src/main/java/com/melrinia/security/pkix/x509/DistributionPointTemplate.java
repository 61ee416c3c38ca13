package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class DistributionPointTemplate extends AbstractPrimitiveDecoder {

	/**
	 * Elements one and two carry context tags 0 and 1; the decoded entries are read by position 0,
	 * 1 and 2.
	 */
	public DistributionPointTemplate() {
		builder.append(GeneralNames.TEMPLATE);
		builder.append(ASN1Tag.contextSpecific(0), IssuerSerial.TEMPLATE);
		builder.append(ASN1Tag.contextSpecific(1), TypedAlgorithmInfo.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream stream) {
		ASN1Encoder collected = (ASN1Encoder) builder.decode(tag, stream);
		// The positional casts assume the builder order above; changing that order breaks them.
		return new CertificateTriple((GeneralNames) collected.get(0),
				(IssuerSerial) collected.get(1),
				(TypedAlgorithmInfo) collected.get(2));
	}

}
