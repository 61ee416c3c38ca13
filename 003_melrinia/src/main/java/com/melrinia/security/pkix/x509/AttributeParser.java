/*
 * Decodes a two-element sequence into an AttributeTypeAndValue. The schema lists a PolicyOid
 * decoder and then a generic Asn1Value decoder, and parseElements fills the sequence in that
 * order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class AttributeParser extends BaseDecoder {

    public AttributeParser() {
        super();
        this.schema.add( PolicyOid.DECODER );
        this.schema.add( Asn1Value.DECODER );
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag decoderTag, InputStream in) {
        ASN1Sequence seq = parseElements( decoderTag, in );
        // The first element is cast to PolicyOid, while the second is passed on without a cast.
        return new AttributeTypeAndValue( (PolicyOid) seq.get(0 ), seq.get( 1 ));
    }

}
