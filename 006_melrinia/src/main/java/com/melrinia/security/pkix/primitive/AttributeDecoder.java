package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Element;
import com.melrinia.security.asn1.Asn1PrimitiveType;
import com.melrinia.security.asn1.Asn1Value;

import java.io.InputStream;

/**
 * Decodes an attribute as a two-element sequence: an object identifier followed by one value of
 * any type.
 */
final class AttributeDecoder extends AbstractPrimitiveDecoder {

	public AttributeDecoder() {
		// The order in which elements are added is the order in which they are read, so decode()
		// depends on index 0 being the identifier.
		builder.add(ASN1ObjectIdentifier.TEMPLATE);
		builder.add(new Asn1Element(Asn1PrimitiveType.DECODER));
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
		ASN1Encoder sequence = decodeSequence(tag, input);
		// Both casts rely on the two elements registered in the constructor. Changing the template
		// without updating these casts gives a ClassCastException.
		return new Attribute((ASN1ObjectIdentifier) sequence.get(0),
				(Asn1Value) sequence.get(1));
	}

}
