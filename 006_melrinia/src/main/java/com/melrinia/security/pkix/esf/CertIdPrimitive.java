package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Декодер для {@link HashAlgAndValue}.
 */
final class CertIdPrimitive extends AbstractPrimitiveDecoder {
	public CertIdPrimitive() {
		// The order is AlgorithmIdentifier then OCTET STRING; decodeValue reads the elements by
		// these indexes.
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decodeValue(final ASN1Tag tag, final InputStream in) {
		final ASN1Encoder sequence = decodeSequence(tag, in);

		// Element 0 is the hash algorithm and element 1 is the hash value.
		final HashAlgAndValue objOid = new HashAlgAndValue((AlgorithmIdentifier) sequence.get(0),
				(Asn1OctetString) sequence.get(1));
		return objOid;
	}
}
