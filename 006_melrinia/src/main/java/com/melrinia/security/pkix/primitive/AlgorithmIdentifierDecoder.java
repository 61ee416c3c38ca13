/*
 * Decodes a BinaryField sequence made of an integer followed by an optional choice of either an
 * integer or a Pentanomial.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

/** Decodes a BinaryField sequence. */
final class AlgorithmIdentifierDecoder extends AbstractPrimitiveDecoder {

	public AlgorithmIdentifierDecoder() {
		super();
		builder.add(AsnInteger.DECODER);
		AsnChoice subbuilder = new AsnChoice();
		subbuilder.addChoice(AsnInteger.DECODER);
		subbuilder.addChoice(Pentanomial.TEMPLATE);
		builder.addOptional(subbuilder);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
		ASN1Sequence sequence = decodeSequence(tag, in);
		AsnInteger polynom = (AsnInteger) sequence.get(0);
		// Index 1 holds the optional choice. Its value, integer or Pentanomial, is passed to
		// BinaryField still wrapped in the choice value, without being unpacked.
		Asn1ChoiceValue polynomA = (Asn1ChoiceValue) sequence.get(1);
		return new BinaryField(polynom, polynomA);
	}

}
