/*
 * Decodes an ASN.1 SEQUENCE of an object identifier followed by a general name into an
 * AccessDescription. The constructor registers the two element decoders in order, and decode casts
 * positions 0 and 1 to matching types, so those must stay aligned.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AccessDescriptionTemplate extends AbstractPrimitiveDecoder
{
    public AccessDescriptionTemplate()
    {
        super();

        builder.add( PolicyOid.DECODER );
        // The location is read through GeneralName.DECODER, so any general name tag is accepted
        // in the second position.
        builder.add( GeneralName.DECODER );
    }
    
    @Override
    public final TaggedEncodable decode( Asn1Tag tag, InputStream source )
    {
        // Elements arrive in registration order, so index 0 is the identifier and index 1 the
        // location.
        final ASN1Sequence sequence = decodeSequence( tag, source );
        final PolicyOid oid = (PolicyOid) sequence.get( 0 );
        final GeneralName gn = (GeneralName) sequence.get( 1 );

        return new AccessDescription( oid, gn );
    }
}
