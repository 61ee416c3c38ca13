package com.melrinia.support;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a SEQUENCE: an algorithm identifier, then an optional [0] octet string and a required
 * [2] octet string.
 */
final class SequenceExtensionParser extends AbstractPrimitiveDecoder {

	public SequenceExtensionParser() {
		builder.addElement(AlgorithmIdentifier2.DECODER);
		builder.addOptionalElement(Asn1TaggedObject.of(ASN1Tag.of(0L),
				Asn1OctetString.INSTANCE));
		builder.addElement(Asn1TaggedObject.of(ASN1Tag.of(2L),
				Asn1OctetString.INSTANCE));
		
	}

	@Override
	public final ASN1Parameters parse(ASN1Tag t, InputStream st) {
		ASN1Encoder seq = decodeSequence(t, st);
		// Index 1 is null when the optional [0] element is absent, so the IV may be null.
		Asn1OctetString iv = seq.getElement(1) == null ? null
				: (Asn1OctetString) ((Asn1TaggedObject) seq.getElement(1))
						.getObject();
		// Index 2 is declared required, so it is cast without a null check.
		Asn1OctetString salt = (Asn1OctetString) ((Asn1TaggedObject) seq
				.getElement(2)).getObject();
		return new SequenceParameters((AlgorithmIdentifier2) seq.getElement(0),
				iv, salt);
	}
}
