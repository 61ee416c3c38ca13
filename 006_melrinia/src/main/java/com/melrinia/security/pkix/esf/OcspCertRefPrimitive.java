package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.ocsp.ResponderID;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link OcspCertRef}.
 */
final class OcspCertRefPrimitive extends AbstractPrimitiveDecoder {
    public OcspCertRefPrimitive() {
        // The order ResponderID then GeneralizedTime must match OcspCertRef.encode.
        builder.add(ResponderID.DECODER);
        builder.add(GeneralizedTime.TEMPLATE);

    }

    @Override
    public final ASN1Parameters decodeValue(final ASN1Tag tag, final InputStream in) {
        final ASN1Encoder sequence = decodeSequence(tag, in);
        // The constructor rejects null, so a missing field fails here.
        final OcspCertRef ocspCertRef = new OcspCertRef((ResponderID) sequence.get(0), (GeneralizedTime) sequence.get(1));

        return ocspCertRef;
    }
}
