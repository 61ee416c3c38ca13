package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

/**
 * Декодер для {@link ResponseData}.
 */
final class ResponseDataDecoder extends AbstractWrappedDecoder {
    public ResponseDataDecoder() {
        // Each element of the wrapped sequence is decoded as a SingleResponse.
        super(SingleResponse.DECODER);
    }

    /** {@inheritDoc} */
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream is) {
        // The delegate's result is cast to ASN1Sequence and handed to ResponseData unchanged, so no
        // elements are copied or checked here.
        return new ResponseData((ASN1Sequence) this.delegate.decode(tag, is));
    }
}
