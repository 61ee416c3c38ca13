package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Choice;
import com.melrinia.security.asn1.Asn1ChoiceDecoder;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/** Decodes a BinaryField sequence. */
final class AlgorithmIdentifierDecoder extends AbstractPrimitiveDecoder {

	public AlgorithmIdentifierDecoder() {
		super();
		// The first element is a required INTEGER.
		builder.add(IntegerValue.TEMPLATE);
		Asn1ChoiceDecoder subbuilder = new Asn1ChoiceDecoder();
		subbuilder.add(IntegerValue.TEMPLATE);
		subbuilder.add(Pentanomial.TEMPLATE);
		// The second element is optional and is either an INTEGER or a Pentanomial.
		builder.addOptional(subbuilder);
	}

	@Override
	public final ASN1Parameters decode(final ASN1Tag tag, final InputStream in) {
		ASN1Encoder sequence = readSequence(tag, in);
		IntegerValue polynom = (IntegerValue) sequence.get(0);
		// When the optional element is missing this is null.
		Asn1Choice polynomA = (Asn1Choice) sequence.get(1);
		return new BinaryField(polynom, polynomA);
	}

}
