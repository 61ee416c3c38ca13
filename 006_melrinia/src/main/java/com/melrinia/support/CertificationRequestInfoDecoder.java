package com.melrinia.support;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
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
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
        // The cast assumes the sequence decoder always returns an ASN1Encoder for this tag.
        return new CertificationRequestInfoParams((ASN1Encoder)delegate.decode(tag, in));
    }
}
