package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1Template;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Reads an inner sequence of three integers followed by an optional octet string.
 */
final class NestedParamsDecoder extends AbstractPrimitiveDecoder {

	public NestedParamsDecoder() {
		// The three integers sit in a nested sequence, so index 0 of the outer result is itself an
		// ASN1Encoder.
		Asn1Template template = ASN1Encoder.sequenceTemplate();
		template.add(IntegerValue.DECODER);
		template.add(IntegerValue.DECODER);
		template.add(IntegerValue.DECODER);
		builder.add(template);
		builder.addOptional(Asn1OctetString.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
		ASN1Encoder sequence = decodeSequence(tag, input);
		IntegerValue p = (IntegerValue) ((ASN1Encoder) sequence.get(0)).get(0);
		IntegerValue q = (IntegerValue) ((ASN1Encoder) sequence.get(0)).get(1);
		IntegerValue a = (IntegerValue) ((ASN1Encoder) sequence.get(0)).get(2);
		// This is null when the optional octet string is missing, and it is passed to setDke
		// unchanged.
		Asn1OctetString dke = (Asn1OctetString) sequence.get(1);
		DSTU4145Parameters parameters = new DSTU4145Parameters(p, q, a);
		parameters.setDke(dke);
		return parameters;
	}

}
