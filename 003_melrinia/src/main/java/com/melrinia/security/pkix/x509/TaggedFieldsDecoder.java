/*
 * Decodes a sequence of three optional fields, general names and then the fields under context
 * tags 0 and 1, and passes them to TaggedTriple in that order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class TaggedFieldsDecoder extends BaseDecoder {

    public TaggedFieldsDecoder() {
        schema.addOptional( GeneralNames.TEMPLATE);
        schema.addOptional(  Asn1Tag.valueOf( 0L), TripleRecord.DECODER);
        schema.addOptional(  Asn1Tag.valueOf( 1L), ObjectDigestInfo.DECODER);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) {
        // The casts use schema positions 0 to 2, so they expect the schema to return one slot for
        // each optional field even when that field is absent.
        ASN1Sequence s = (ASN1Sequence) schema.decode( type, is);
        return new TaggedTriple( 
            (GeneralNames) s.get( 0),
          (TripleRecord) s.get( 1),
          (ObjectDigestInfo) s.get( 2)
        );
    }

}
