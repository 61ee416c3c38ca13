/*
 * Decodes a two-element sequence into a PolicyQualifierInfo, reading a PolicyOid and then an
 * Asn1Value with the schema decoders in the order they are added.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class ObjectIdValueParser extends BaseDecoder {

    public ObjectIdValueParser() {
        super();
        schema.add( PolicyOid.DECODER );
        schema.add( Asn1Value.DECODER );
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag decoderTag, InputStream in) {
        ASN1Sequence seq = parseElements( decoderTag, in );
        // An element of a different type at either position fails here with ClassCastException.
        PolicyOid id = (PolicyOid) seq.get( 0 );
        Asn1Value value = (Asn1Value) seq.get( 1 );
        return new PolicyQualifierInfo( id, value );
    }
}
