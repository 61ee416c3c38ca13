/*
 * Decodes a sequence of three required integers and builds a Pentanomial from them in the order
 * they appear.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

final class ThreePartParamsDecoder extends AbstractPrimitiveDecoder {

	public ThreePartParamsDecoder() {
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
		builder.add(AsnInteger.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		// None of the entries is optional, so indices 0, 1 and 2 hold the three integers read into
		// l, j and k.
		ASN1Sequence sequence = decodeSequence(tag, input);
		AsnInteger l = (AsnInteger) sequence.get(0);
		AsnInteger j = (AsnInteger) sequence.get(1);
		AsnInteger k = (AsnInteger) sequence.get(2);
		return new Pentanomial(l, j, k);
	}

}
