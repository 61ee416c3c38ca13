/*
 * Decodes an ASN.1 sequence into SequenceParameters. The sequence holds an algorithm identifier,
 * an optional octet string tagged 0 and a required octet string tagged 2. The constructor
 * registers these decoders in that order, and parse depends on that order for indexes 0, 1 and 2.
 */
package com.melrinia.support;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class SequenceExtensionParser extends AbstractPrimitiveDecoder {

	public SequenceExtensionParser() {
		builder.add(AlgorithmIdentifier2.DECODER);
		builder.addOptionalElement(TaggedObject2.of(Asn1Tag.valueOf(0L),
				OctetStringValue.DECODER));
		builder.addElement(TaggedObject2.of(Asn1Tag.valueOf(2L),
				OctetStringValue.DECODER));
		
	}

	@Override
	public final TaggedEncodable parse(Asn1Tag t, InputStream st) {
		ASN1Sequence seq = decodeSequence(t, st);
		// Index 1 is null when the optional tagged-0 element is absent, and then iv is passed on
		// as null.
		OctetStringValue iv = seq.get(1) == null ? null
				: (OctetStringValue) ((TaggedObject2) seq.get(1))
						.getValue();
		OctetStringValue salt = (OctetStringValue) ((TaggedObject2) seq
				.get(2)).getValue();
		return new SequenceParameters((AlgorithmIdentifier2) seq.get(0),
				iv, salt);
	}
}
