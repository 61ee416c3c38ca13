package com.melrinia.support;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Decodes the generic sequence through the wrapped decoder, then wraps the resulting encoder as
 * request info parameters.
 */
final class CertificationRequestInfoDecoder extends AbstractWrappedDecoder {

    public CertificationRequestInfoDecoder() {
        super(GenericSequence.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // The cast assumes the sequence decoder always returns an ASN1Sequence for this tag.
        return new CertificationRequestInfoParams((ASN1Sequence)delegate.decode(tag, in));
    }
}
