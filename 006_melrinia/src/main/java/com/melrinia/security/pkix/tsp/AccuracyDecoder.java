package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * All three fields are optional, so any of seconds, millis or micros may come back null.
 */
final class AccuracyDecoder extends AbstractPrimitiveDecoder {

	public AccuracyDecoder() {
		super();
		builder.addOptional(IntegerValue.TEMPLATE);
		builder.addOptional(IntegerValue.TEMPLATE);
		builder.addOptional(IntegerValue.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream is) {
		ASN1Encoder encoder = decodeSequence(tag, is);
		Accuracy accuracy = new Accuracy();
		accuracy.setSeconds((IntegerValue) encoder.get(0));
		accuracy.setMillis((IntegerValue) encoder.get(1));
		accuracy.setMicros((IntegerValue) encoder.get(2));
		return accuracy;
	}
}
