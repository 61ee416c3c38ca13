/*
 * Decodes an eight-entry sequence: four integers, an octet string, two integers and an optional
 * trailing octet string. All eight are passed, in order, to a DomainParameters constructor.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

final class EightPartParamsDecoder extends AbstractPrimitiveDecoder {

	public EightPartParamsDecoder() {
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		builder.add(OctetStringValue.DECODER);
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		// Only this last entry is optional; it lands at index 7.
		builder.addOptional(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence sequence = decodeSequence(tag, input);
		// Each index matches its registration position, from 0 for the first integer to 7 for the
		// optional octet string.
		return new DomainParameters((AsnInteger) sequence.get(0),
				(AsnInteger) sequence.get(1), (AsnInteger) sequence.get(2),
				(AsnInteger) sequence.get(3),
				(OctetStringValue) sequence.get(4),
				(AsnInteger) sequence.get(5), (AsnInteger) sequence.get(6),
				(OctetStringValue) sequence.get(7));
	}

}
