/*
 * Decodes a SEQUENCE of two required INTEGERs and a third optional one, and builds
 * CurveCoefficients from the three elements in schema order.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class DSTU4145ParamsDecoder extends BaseDecoder {
    public DSTU4145ParamsDecoder() {
        this.schema.add(AsnInteger.DECODER);
        this.schema.add(AsnInteger.DECODER);
        this.schema.addOptional(AsnInteger.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // Element positions follow the schema built in the constructor: 0 and 1 for the required
        // integers, then the optional one at 2.
        ASN1Sequence elements = this.parseElements(tag, in);
        return new CurveCoefficients((AsnInteger)elements.get(0),
                               (AsnInteger)elements.get(1),
                               (AsnInteger)elements.get(2));
    }
}
