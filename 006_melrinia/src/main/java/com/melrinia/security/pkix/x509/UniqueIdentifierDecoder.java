/*
 * Decodes a BIT STRING under ReasonFlags.TAG and wraps it in a ReasonFlags. It accepts that one
 * tag only, and the single-argument decode applies it by default.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;

import java.io.IOException;
import java.io.InputStream;

final class UniqueIdentifierDecoder
    implements Decoder2
{
    private final Decoder2 decoder;

    public UniqueIdentifierDecoder()
    {
        super();
        decoder = BitString.DECODER;
    }

    /**
     * Any other tag is refused, so a caller choosing a decoder by tag skips this one.
     */
    @Override
    public final boolean matchesTag( Asn1Tag tag )
    {
        return ReasonFlags.TAG.equals( tag );
    }

    @Override
    public final TaggedEncodable decode( InputStream source )
        throws DecodingException, IOException
    {
        // With no tag given, ReasonFlags.TAG is assumed.
        return decode( ReasonFlags.TAG, source );
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag tag, InputStream source )
        throws DecodingException, IOException
    {
        // The bit string decoder reads the content under the given tag; the result is then
        // wrapped.
        final BitString flags = (BitString) decoder.decode( tag, source );
        return new ReasonFlags( flags );
    }
}
