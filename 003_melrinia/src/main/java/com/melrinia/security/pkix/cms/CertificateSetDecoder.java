/*
 * Decodes a certificate set by passing Certificate.TEMPLATE to the parent parser, letting its
 * structure decode the input, and wrapping the resulting tagged value set in an ExtCertAndCertSet.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.PrimitiveParser;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.IOException;
import java.io.InputStream;

final class CertificateSetDecoder extends PrimitiveParser {

    public CertificateSetDecoder() {
        super(Certificate.TEMPLATE);
    }


    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) 
            throws DecodingException, IOException {
        // The cast expects the inherited structure to return a TaggedValueSet for this tag. Any
        // other result throws ClassCastException.
        TaggedValueSet taggedValueSet = (TaggedValueSet) structure.decode(expectedTag, source);
        return new ExtCertAndCertSet(taggedValueSet);
    }

}
