/*
 * Decodes a three-field sequence of GeneralNames, then IssuerSerial under tag 0 and
 * TypedAlgorithmInfo under tag 1, and wraps the fields in a CertificateTriple.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class DistributionPointTemplate extends AbstractPrimitiveDecoder {

	public DistributionPointTemplate() {
		builder.add(GeneralNames.TEMPLATE);
		builder.add(Asn1Tag.valueOf(0), IssuerSerial.TEMPLATE);
		builder.add(Asn1Tag.valueOf(1), TypedAlgorithmInfo.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {
		// Fields are read by position, so the registration order in the constructor must match the
		// indexes 0 to 2 used here.
		ASN1Sequence collected = (ASN1Sequence) builder.decode(tag, stream);
		return new CertificateTriple((GeneralNames) collected.get(0),
				(IssuerSerial) collected.get(1),
				(TypedAlgorithmInfo) collected.get(2));
	}

}
