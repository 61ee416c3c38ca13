package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a sequence of an access method identifier and a location GeneralName into
 * AccessDescription.
 */
final class AccessDescriptionTemplate extends AbstractPrimitiveDecoder
{
    public AccessDescriptionTemplate()
    {
        super();

        builder.add( ASN1ObjectIdentifier.TEMPLATE );
        // The location is read through GeneralName.TEMPLATE, so any general name tag is accepted
        // in the second position.
        builder.add( GeneralName.TEMPLATE );
    }
    
    @Override
    public final ASN1Parameters decode( ASN1Tag tag, InputStream source )
    {
        final ASN1Encoder decoder = decodeSequence( tag, source );
        final ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) decoder.get( 0 );
        final GeneralName gn = (GeneralName) decoder.get( 1 );

        return new AccessDescription( oid, gn );
    }
}
