/*
 * Reads a sequence of a ResponderID followed by a DateValue and builds an OcspCertRef from the
 * two. It is the decoder behind OcspCertRef.TEMPLATE, so OcspCertRef.decode ends up here.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link OcspCertRef}.
 */
final class OcspCertRefPrimitive extends AbstractPrimitiveDecoder {
    public OcspCertRefPrimitive() {
        // The order ResponderID then DateValue must match OcspCertRef.encode.
        builder.add(ResponderID.DECODER);
        builder.add(DateValue.DECODER);

    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) {
        final ASN1Sequence sequence = decodeSequence(tag, in);
        // The OcspCertRef constructor passes both values through PKIXUtils.verifyNotNull, and the
        // casts rely on the registration order in the constructor above.
        final OcspCertRef ocspCertRef = new OcspCertRef((ResponderID) sequence.get(0), (DateValue) sequence.get(1));

        return ocspCertRef;
    }
}
