package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Reads an object identifier, an algorithm identifier and an optional element under context tag 0.
 */
final class OidAlgorithmParser extends AbstractPrimitiveDecoder {

	public OidAlgorithmParser() {
		builder.add(ASN1ObjectIdentifier.TEMPLATE);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		// The optional element is read as raw ASN1Any under tag 0 and later cast to an octet
		// string.
		builder.addOptional(ASN1Tag.contextTag(0), new ASN1Any());
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		ASN1Encoder encoder = decodeSequence(tag, in);
		OidAlgorithmInfo object = new OidAlgorithmInfo(
				(ASN1ObjectIdentifier)encoder.getElement(0),
				(AlgorithmIdentifier)encoder.getElement(1)
				);
		// When the tagged element is absent, element 2 is null and the parameters stay null.
		object.setParameters((Asn1OctetString)encoder.getElement(2));
		return object;
	}

}
