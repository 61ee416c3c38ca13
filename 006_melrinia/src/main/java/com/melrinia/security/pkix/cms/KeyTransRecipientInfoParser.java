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
 * Field order must match KeyTransRecipientInfo.encode: version, recipient identifier, algorithm,
 * encrypted key.
 */
final class KeyTransRecipientInfoParser extends AbstractPrimitiveDecoder {

	public KeyTransRecipientInfoParser() {
		builder.add(IntegerValue.TEMPLATE);
		builder.add(RecipientIdentifier.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(Asn1OctetString.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
		ASN1Encoder encoder = decodeSequence(tag, in);
		// All four elements are mandatory; the constructor rejects null for any of them.
		return new KeyTransRecipientInfo(
				(IntegerValue)encoder.getElement(0),
				(RecipientIdentifier)encoder.getElement(1),
				(AlgorithmIdentifier)encoder.getElement(2),
				(Asn1OctetString)encoder.getElement(3)
				);
	}

}
