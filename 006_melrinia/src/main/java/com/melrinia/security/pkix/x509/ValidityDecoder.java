package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

final class ValidityDecoder extends AbstractPrimitiveDecoder {
    public ValidityDecoder() {
        builder.add(Time.DECODER);
        builder.add(Time.DECODER);
    }

    /**
     * The sequence must hold exactly two Time values: element 0 is notBefore and element 1 is
     * notAfter, the same order the builder declares.
     */
    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream data) {
        ASN1Encoder seq;
        return new Validity((Time) (seq = decodeSequence(tag, data)).get(0), (Time) seq.get(1));
    }

}
