package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * All three fields are optional INTEGERs; millis and micros are implicitly tagged [0] and [1].
 */
final class AccuracyParser extends BaseDecoder {

	/**
	 * Ctor.
	 */
	public AccuracyParser() {
		schema.addOptional(AsnInteger.DECODER); // seconds
		schema.addOptional(Asn1Tag.valueOf(0), AsnInteger.DECODER); // millis [0]
		schema.addOptional(Asn1Tag.valueOf(1), AsnInteger.DECODER); // micros [1]
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent,
			final InputStream in) {
		// Absent fields come back as null, so only present fields are passed to the Accuracy
		// setters.
		ASN1Sequence seq = super.parseElements(tagFromParent, in);
		Accuracy accuracy = new Accuracy();
		if (seq.get(0) != null)
			accuracy.setSeconds((AsnInteger) seq.get(0));
		if (seq.get(1) != null)
			accuracy.setMillis((AsnInteger) seq.get(1));
		if (seq.get(2) != null)
			accuracy.setMicros((AsnInteger) seq.get(2));
		return accuracy;
	}

}
