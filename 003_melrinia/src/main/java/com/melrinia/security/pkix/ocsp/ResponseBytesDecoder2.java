/*
 * Decodes a tagged sequence whose elements are read with SingleRequest.DECODER and wraps the
 * result in a Requests object.
 */
package com.melrinia.security.pkix.ocsp;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class ResponseBytesDecoder2 extends AbstractTaggedTemplate {

    public ResponseBytesDecoder2() {
        super(SingleRequest.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input)  throws DecodingException, IOException {
        // The delegate given to the superclass constructor yields an ASN1Sequence, which Requests
        // takes as a whole.
        ASN1Sequence seq = (ASN1Sequence) delegate.decode(tag, input);
        return new Requests(seq);
    }
}
