/*
 * Turns an encoded sequence into a Request. The constructor registers a CertId decoder and a
 * [0]-tagged Extensions template on the inherited builder, and decode reads the sequence, takes
 * the CertId from index 0 and the optional extensions from index 1.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

/**
 * Декодер для {@link Request}.
 */
final class BasicResponseDecoder extends AbstractPrimitiveDecoder {
    public BasicResponseDecoder() {
        this.builder.add(CertId.DECODER);
        // The registration order matches the indexes decode reads: the CertId is at index 0 and
        // the tagged extensions at index 1.
        this.builder.addTagged(TaggedObject2.of(Asn1Tag.valueOf(0), Extensions.TEMPLATE));
    }

    /** {@inheritDoc} */
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) {
        final ASN1Sequence seq = this.decodeSequence(tag, is);

        final CertId cert = (CertId) seq.get(0);
        final TaggedObject2 e = (TaggedObject2) seq.get(1);

        // -- заполняем структуру
        final Request r = new Request(cert);
        // A null second element means there are no extensions, so the Request's extensions stay
        // null.
        r.setExtensions(e == null ? null : (Extensions) e.getValue());

        return r;
    }
}
