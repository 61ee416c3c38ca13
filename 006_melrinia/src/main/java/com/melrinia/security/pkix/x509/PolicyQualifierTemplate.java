/*
 * Decodes a SEQUENCE of an object identifier followed by a qualifier value into a
 * PolicyQualifierInfo. Registration order sets the indexes that decode casts.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class PolicyQualifierTemplate extends AbstractPrimitiveDecoder
{
    public PolicyQualifierTemplate()
    {
        super();

        builder.add( PolicyOid.DECODER );
        // Asn1Value.DECODER is registered for the second element, so the qualifier is kept as an
        // Asn1Value.
        builder.add( Asn1Value.DECODER );
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag tag, InputStream source )
    {
        final ASN1Sequence sequence = decodeSequence( tag, source );
        final PolicyOid oid = (PolicyOid) sequence.get( 0 );
        final Asn1Value qualifier = (Asn1Value) sequence.get( 1 );
        return new PolicyQualifierInfo( oid, qualifier );
    }
}
