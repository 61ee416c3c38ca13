package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Reads seven required elements followed by one optional trailing octet string, in a fixed mixed
 * order of integers and octet strings.
 */
final class EightPartParamsDecoder extends AbstractPrimitiveDecoder {

	public EightPartParamsDecoder() {
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.add(Asn1OctetString.DECODER);
		builder.add(IntegerValue.DECODER);
		builder.add(IntegerValue.DECODER);
		// Only this final element may be missing. It then appears as null at index 7.
		builder.addOptional(Asn1OctetString.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
		ASN1Encoder sequence = decodeSequence(tag, input);
		// The casts follow the exact order of the template. Index 4 is the only required octet
		// string.
		return new CurveParameters((IntegerValue) sequence.get(0),
				(IntegerValue) sequence.get(1), (IntegerValue) sequence.get(2),
				(IntegerValue) sequence.get(3),
				(Asn1OctetString) sequence.get(4),
				(IntegerValue) sequence.get(5), (IntegerValue) sequence.get(6),
				(Asn1OctetString) sequence.get(7));
	}

}
