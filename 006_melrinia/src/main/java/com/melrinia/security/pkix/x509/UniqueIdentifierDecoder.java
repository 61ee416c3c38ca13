package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a decoded bit string in ReasonFlags, accepting only ReasonFlags.TAG.
 */
final class UniqueIdentifierDecoder
    implements ASN1Decoder
{
    private final ASN1Decoder decoder;

    public UniqueIdentifierDecoder()
    {
        super();
        decoder = Asn1BitString.DECODER;
    }

    @Override
    public final boolean canDecode( ASN1Tag tag )
    {
        return ReasonFlags.TAG.equals( tag );
    }

    @Override
    public final ASN1Parameters decode( InputStream source )
        throws ASN1Exception, IOException
    {
        // Without a supplied tag, the ReasonFlags tag is assumed.
        return decode( ReasonFlags.TAG, source );
    }

    @Override
    public final ASN1Parameters decode( ASN1Tag tag, InputStream source )
        throws ASN1Exception, IOException
    {
        // The bit string decoder reads the content under whatever tag the caller passed.
        final Asn1BitString flags = (Asn1BitString) decoder.decode( tag, source );
        return new ReasonFlags( flags );
    }
}
