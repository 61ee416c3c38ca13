package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.IssuerSerial;

import java.io.InputStream;

/**
 * Reads an algorithm identifier, an octet string and an IssuerSerial, all mandatory and in this
 * order.
 */
final class KeyAgreementParametersParser extends AbstractPrimitiveDecoder {

	public KeyAgreementParametersParser() {
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
		builder.add(IssuerSerial.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		ASN1Encoder encoder = decodeSequence(tag, in);
		// Element indices 0 to 2 match the builder order above; reordering either side breaks the
		// casts.
		return new CertificateIdentifier(
				(AlgorithmIdentifier)encoder.getElement(0),
				(Asn1OctetString)encoder.getElement(1),
				(IssuerSerial)encoder.getElement(2)
				);
	}

}
