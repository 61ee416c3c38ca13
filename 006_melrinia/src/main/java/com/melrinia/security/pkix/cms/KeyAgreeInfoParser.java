package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Reads four mandatory fields in order: version, algorithm, content info and octet string.
 */
final class KeyAgreeInfoParser extends AbstractPrimitiveDecoder {

	public KeyAgreeInfoParser() {
		builder.add(IntegerValue.TEMPLATE);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		// Decoded with ContentInfo2.TEMPLATE but cast to ContentInfo below, so that decoder must
		// produce a ContentInfo.
		builder.add(ContentInfo2.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		ASN1Encoder encoder = decodeSequence(tag, in);
		// Indices 0 to 3 follow the builder order; reordering either side breaks the casts.
		return new RecipientKeyInfo(
				(IntegerValue)encoder.getElement(0),
				(AlgorithmIdentifier)encoder.getElement(1),
				(ContentInfo)encoder.getElement(2),
				(Asn1OctetString)encoder.getElement(3)
				);
	}

}
