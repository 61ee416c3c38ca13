/*
 * Decoder that lets the template handed to the superclass, CrlOcspRef.DECODER, parse the tagged
 * input and then wraps the result, cast to ASN1Sequence, in an EsfStructure.
 */
package com.melrinia.security.pkix.esf;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class CrlOcspRefDecoder extends AbstractTaggedTemplate {
    public CrlOcspRefDecoder() {
        super(CrlOcspRef.DECODER);
    }

    /**
     * The cast fails with ClassCastException if the delegate returns anything other than an
     * ASN1Sequence.
     */
    @Override
    public final TaggedEncodable decode(Asn1Tag paramAsn1Tag, InputStream in)  throws DecodingException, IOException {
        // Decodes a sequence of CrlOcspRef elements and wraps it as an EsfStructure.
        return new EsfStructure((ASN1Sequence) delegate.decode(paramAsn1Tag, in));
    }
}
