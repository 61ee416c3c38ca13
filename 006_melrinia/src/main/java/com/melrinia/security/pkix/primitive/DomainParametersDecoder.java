package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;

import java.io.InputStream;

/**
 * Reads three required integers followed by two optional elements, which become a
 * DomainParameters.
 */
final class DomainParametersDecoder extends AbstractPrimitiveDecoder {

    public DomainParametersDecoder() {
        builder.add(IntegerValue.DECODER);
        builder.add(IntegerValue.DECODER);
        builder.add(IntegerValue.DECODER);
        // These two optional elements must stay last and in this order, because the indexes in
        // decode() are fixed.
        builder.addOptional(CurveCoefficients.DECODER);
        builder.addOptional(Asn1OctetString.DECODER);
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
        // Indexes 3 and 4 may hold absent optional elements. DomainParameters accepts null for
        // both and checks only the first three.
        return new DomainParameters((IntegerValue) sequence.get(0),
                (IntegerValue) sequence.get(1), (IntegerValue) sequence.get(2),
                (CurveCoefficients) sequence.get(3),
                (Asn1OctetString) sequence.get(4));
    }

}
