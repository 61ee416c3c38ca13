package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Decodes a six-element sequence whose first element is a version under context tag [0], with a
 * default value.
 */
final class ExtendedParamsDecoder extends AbstractPrimitiveDecoder {

    public ExtendedParamsDecoder() {
        // This default is used when the [0] element is missing, so the version then reads as 0.
        Asn1TaggedObject zero = new Asn1TaggedObject(
                ASN1Tag.of(0L), new IntegerValue(0L));
        // The tagged version must be registered first, because decode() unwraps index 0 as an
        // Asn1TaggedObject.
        builder.add(Asn1TaggedObject.withDecoder(
                ASN1Tag.of(0L), IntegerValue.DECODER),
                zero);
        builder.add(BinaryField.DECODER);
        builder.add(IntegerValue.DECODER);
        builder.add(Asn1OctetString.DECODER);
        builder.add(IntegerValue.DECODER);
        builder.add(Asn1OctetString.DECODER);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder#decode(com
     * .melrinia.security.asn1.ASN1Tag, java.io.InputStream)
     */
    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
        ASN1Encoder sequence = decodeSequence(tag, input);
        // Index 0 is always an Asn1TaggedObject, either decoded from input or the default above,
        // so the cast holds either way.
        Asn1TaggedObject tmp = ((Asn1TaggedObject) sequence.get(0));
        IntegerValue version = (IntegerValue) tmp.getValue();
        BinaryField field = (BinaryField) sequence.get(1);
        IntegerValue a = (IntegerValue) sequence.get(2);
        Asn1OctetString b = (Asn1OctetString) sequence.get(3);
        IntegerValue order = (IntegerValue) sequence.get(4);
        Asn1OctetString base = (Asn1OctetString) sequence.get(5);

        return new ECBinaryParameters(version, field, a, b, order, base);
    }

}
