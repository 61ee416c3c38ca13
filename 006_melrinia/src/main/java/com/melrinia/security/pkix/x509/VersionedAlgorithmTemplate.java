/*
 * Decodes a four-field sequence of ENUMERATED version, OID, AlgorithmIdentifier and BIT STRING,
 * and packs the fields into a TypedAlgorithmInfo with the version wrapped as Version2.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class VersionedAlgorithmTemplate extends AbstractPrimitiveDecoder {

	public VersionedAlgorithmTemplate() {
		builder.add(ASN1Enumerated.DECODER);
		builder.add(PolicyOid.DECODER);
		builder.add(AlgorithmIdentifier.TEMPLATE);
		builder.add(BitString.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) {

		ASN1Sequence collected = decodeSequence(tag, stream);

		// Indexes 0 to 3 follow the builder order set in the constructor, and the enumerated field
		// is converted to Version2 rather than stored directly.
		return new TypedAlgorithmInfo(new Version2((ASN1Enumerated) collected.get(0)),
				(PolicyOid) collected.get(1),
				(AlgorithmIdentifier) collected.get(2),
				(BitString) collected.get(3));
	}

}
