/*
 * Decodes a tagged SEQUENCE of GeneralName entries into a GeneralNames. The wrapped GeneralName
 * decoder produces the sequence, and this class wraps the result.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import com.melrinia.util.DecodingException;
import java.io.IOException;
import java.io.InputStream;

final class TaggedDecoder extends AbstractTaggedTemplate {

    public TaggedDecoder() {
        super(GeneralName.DECODER);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
        // The delegate returns an ASN1Sequence, and GeneralNames wraps that sequence.
        ASN1Sequence result = (ASN1Sequence) delegate.decode(tag, in);
        return new GeneralNames(result);
    }

}
