/*
 * Decodes a SEQUENCE of two Time values into a Validity. Both values are required and are passed
 * to the constructor in stream order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class ValidityDecoder extends BaseDecoder {

    /**
     * The same Time decoder is registered twice, once for each of the two required slots.
     */
    public ValidityDecoder() {
        schema.add(Time.decoder);
        schema.add(Time.decoder);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence seq = parseElements(tag, in);
        // Slot 0 is passed as the first constructor argument and slot 1 as the second.
        return new Validity((Time) seq.get(0), (Time) seq.get(1));
    }
}
