package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * All three fields are optional, so any of seconds, millis or micros may come back null.
 */
final class AccuracyDecoder extends AbstractPrimitiveDecoder {

	public AccuracyDecoder() {
		super();
		builder.addOptional(AsnInteger.DECODER);
		builder.addOptional(AsnInteger.DECODER);
		builder.addOptional(AsnInteger.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		ASN1Sequence encoder = decodeSequence(tag, is);
		Accuracy accuracy = new Accuracy();
		if (encoder.get(0) != null)
			accuracy.setSeconds((AsnInteger) encoder.get(0));
		if (encoder.get(1) != null)
			accuracy.setMillis((AsnInteger) encoder.get(1));
		if (encoder.get(2) != null)
			accuracy.setMicros((AsnInteger) encoder.get(2));
		return accuracy;
	}
}
