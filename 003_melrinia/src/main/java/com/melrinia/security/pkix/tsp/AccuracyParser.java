package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * All three fields are optional and share one INTEGER decoder.
 */
final class AccuracyParser extends BaseDecoder {

	/**
	 * Ctor.
	 */
	public AccuracyParser() {
		schema.addOptional(AsnInteger.DECODER); // seconds
		schema.addOptional(AsnInteger.DECODER); // millis
		schema.addOptional(AsnInteger.DECODER); // micros
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent,
			final InputStream in) {
		// Absent fields come back as null, but the Accuracy setters call intValue() on them, so a
		// missing field throws NullPointerException.
		ASN1Sequence seq = super.parseElements(tagFromParent, in);
		Accuracy accuracy = new Accuracy();
		accuracy.setSeconds((AsnInteger) seq.get(0));
		accuracy.setMillis((AsnInteger) seq.get(1));
		accuracy.setMicros((AsnInteger) seq.get(2));
		return accuracy;
	}

}
