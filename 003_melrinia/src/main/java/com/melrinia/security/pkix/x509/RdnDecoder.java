/*
 * Decodes a relative distinguished name as a set of attribute type-and-value entries, using the
 * inherited structure built from the AttributeTypeAndValue template.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.PrimitiveParser;

import java.io.IOException;
import java.io.InputStream;

final class RdnDecoder extends PrimitiveParser {

    public RdnDecoder() {
        super( AttributeTypeAndValue.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) throws DecodingException, IOException {
        TaggedValueSet seq = (TaggedValueSet) structure.decode( type, is);
        // An empty set is rejected, so every RelativeDistinguishedName built here has an element
        // at index 0, which Name reads directly.
        if( seq.size() <= 0) {
            throw new DecodingException( "RDN must have at least 1 element.");
        }
        return new RelativeDistinguishedName( seq);
    }
}
