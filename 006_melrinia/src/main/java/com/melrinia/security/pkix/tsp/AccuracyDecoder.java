/*
 * Turns a decoded sequence of up to three optional integers into an Accuracy, calling a setter
 * only for the slots that were present.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AccuracyDecoder extends AbstractPrimitiveDecoder {

	public AccuracyDecoder() {
		super();
		// Registration order fixes the index read in decode: untagged seconds at 0, tag 0 millis
		// at 1, tag 1 micros at 2.
		builder.addOptional(AsnInteger.DECODER);
		builder.addOptional(Asn1Tag.valueOf(0), AsnInteger.DECODER);
		builder.addOptional(Asn1Tag.valueOf(1), AsnInteger.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		ASN1Sequence sequence = decodeSequence(tag, is);
		Accuracy accuracy = new Accuracy();
		if (sequence.get(0) != null)
			accuracy.setSeconds((AsnInteger) sequence.get(0));
		if (sequence.get(1) != null)
			accuracy.setMillis((AsnInteger) sequence.get(1));
		if (sequence.get(2) != null)
			accuracy.setMicros((AsnInteger) sequence.get(2));
		return accuracy;
	}
}
