/*
 * Decodes a Name. The delegate, which the base class sets up from the RDN decoder, parses the
 * input into a sequence of relative distinguished names, and that sequence is wrapped with no
 * further checks.
 */
package com.melrinia.security.pkix.x509;

import java.io.IOException;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.AbstractTaggedTemplate;

import java.io.InputStream;

final class NameDecoder extends AbstractTaggedTemplate {

    public NameDecoder() {
        super( RelativeDistinguishedName.DECODER);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is)  throws DecodingException, IOException {
        ASN1Sequence seq = (ASN1Sequence) delegate.decode( type, is);
        return new Name( seq);
    }

}
