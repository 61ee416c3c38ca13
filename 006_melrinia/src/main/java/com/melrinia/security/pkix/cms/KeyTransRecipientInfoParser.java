/*
 * Reads a four-entry sequence of version integer, recipient identifier, algorithm identifier and
 * encrypted key octet string, and passes them in that order to the KeyTransRecipientInfo
 * constructor. The constructor here registers the decoders, and decode reads the entries back by
 * the same positions.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class KeyTransRecipientInfoParser extends AbstractPrimitiveDecoder {

	public KeyTransRecipientInfoParser() {
		builder.add(AsnInteger.DECODER);
		builder.add(RecipientIdentifier.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
		ASN1Sequence encoder = decodeSequence(tag, in);
		// The KeyTransRecipientInfo constructor rejects null, so each of the four required entries
		// must be present.
		return new KeyTransRecipientInfo(
				(AsnInteger)encoder.get(0),
				(RecipientIdentifier)encoder.get(1),
				(AlgorithmIdentifier)encoder.get(2),
				(OctetStringValue)encoder.get(3)
				);
	}

}
