package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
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
    public final ASN1Parameters decode(final ASN1Tag tag, final InputStream is) {
        // The delegate's result is cast to ASN1Encoder and handed to ResponseData unchanged, so no
        // elements are copied or checked here.
        return new ResponseData((ASN1Encoder) this.delegate.decode(tag, is));
    }
}
