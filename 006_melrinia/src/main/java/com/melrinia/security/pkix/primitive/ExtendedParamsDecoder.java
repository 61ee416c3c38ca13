package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;

import java.io.InputStream;

/**
 * Decodes a six-element sequence whose first element is a version under context tag [0], with a
 * default value.
 */
final class ExtendedParamsDecoder extends AbstractPrimitiveDecoder {

    public ExtendedParamsDecoder() {
        // This default is used when the [0] element is missing, so the version then reads as 0.
        TaggedObject2 zero = new TaggedObject2(
                Asn1Tag.valueOf(0L), new AsnInteger(0L));
        // The tagged version must be registered first, because decode() unwraps index 0 as an
        // TaggedObject2.
        builder.add(TaggedObject2.createTemplate(
                Asn1Tag.valueOf(0L), AsnInteger.DECODER),
                zero);
        builder.add(BinaryField.decoder);
        builder.add(AsnInteger.DECODER);
        builder.add(OctetStringValue.DECODER);
        builder.add(AsnInteger.DECODER);
        builder.add(OctetStringValue.DECODER);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder#decode(com
     * .melrinia.util.Asn1Tag, java.io.InputStream)
     */
    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        ASN1Sequence sequence = decodeSequence(tag, input);
        // Index 0 is always an TaggedObject2, either decoded from input or the default above,
        // so the cast holds either way.
        TaggedObject2 taggedVersion = ((TaggedObject2) sequence.get(0));
        AsnInteger version = (AsnInteger) taggedVersion.getValue();
        BinaryField field = (BinaryField) sequence.get(1);
        AsnInteger a = (AsnInteger) sequence.get(2);
        OctetStringValue b = (OctetStringValue) sequence.get(3);
        AsnInteger order = (AsnInteger) sequence.get(4);
        OctetStringValue base = (OctetStringValue) sequence.get(5);

        return new ECBinaryParameters(version, field, a, b, order, base);
    }

}
