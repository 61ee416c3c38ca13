/*
 * Decodes a BER octet string from a stream: decode reads a header into an Asn1Object, checks its
 * tag, then collects the content bytes and passes them to createOctetString. Definite lengths are
 * read in bounded chunks; an indefinite length is decoded as nested octet strings up to an
 * end-of-contents marker, and their bytes are joined. Decoding errors are rewrapped with the
 * getTypeName text.
 */
package com.melrinia.util;

public class Asn1OctetStringDecoder
    implements Decoder2
{
    public Asn1OctetStringDecoder()
    {
    }

    public Asn1Tag getDefaultType()
    {
        return OctetStringValue.DEFAULT_TAG;
    }

    @Override
    public boolean matchesTag( Asn1Tag type )
    {
        // Only the octet string default tag matches.
        return ( OctetStringValue.DEFAULT_TAG.equals( type ) );
    }

    @Override
    public TaggedEncodable decode( java.io.InputStream inStr )
        throws DecodingException,
               java.io.IOException
    {
        return decode( getDefaultType(), inStr );
    }

    protected TaggedEncodable createOctetString( byte[] contents )
    {
        return new OctetStringValue( contents );
    }

    protected String getTypeName()
    {
        return "ASN1OctetString";
    }

    private static byte[] readContents( int length, java.io.InputStream inStr )
        throws DecodingException,
               java.io.IOException
    {
        // Buffer capacity and chunk size are capped at 8192, so a large declared length is not
        // allocated at once; length 20000 reads 8192, 8192, then 3616 bytes, and length 0 returns
        // an empty array.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream( Math.min( length, 8192 ) );
        int remaining = length;
        while ( remaining > 0 )
        {
            byte[] chunk = new byte[Math.min( remaining, 8192 )];
            BerUtil.readFully( chunk, inStr );
            out.write( chunk, 0, chunk.length );
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    @Override
    public TaggedEncodable decode( Asn1Tag type, java.io.InputStream inStr )
        throws DecodingException,
               java.io.IOException
    {
        try
        {
            Asn1Object lengthRecord = new Asn1Object( inStr );
    
            lengthRecord.checkTag( type );
    
            byte[] contents;
    
            // indefinite length: concatenate the nested segments up to end-of-contents
            if ( lengthRecord.getLength() == -1L )
            {
                java.io.ByteArrayOutputStream resultStream = new java.io.ByteArrayOutputStream();
                Asn1OctetStringDecoder decoder = new Asn1OctetStringDecoder();
                Asn1Object octet;
    
                do
                {
                    // Each element that is not end-of-contents is followed by a nested octet
                    // string decoded with the default tag, and its bytes are appended in stream
                    // order.
                    octet = Asn1Object.decodeFrom( inStr );
                    if ( !octet.isEndOfContents() )
                    {
                        OctetStringValue value = (OctetStringValue)decoder.decode( inStr );
                        resultStream.write( value.getBytes() );
                    }
                }
                while( !octet.isEndOfContents() );
    
                // One more Asn1Object is read after the marker, before the joined bytes are used.
                octet = new Asn1Object( inStr );
    
                contents = resultStream.toByteArray();
            }
            else
            {
                long length = lengthRecord.getLength();
                // The long length must fit an int for readContents; otherwise an IOException names
                // the type and the value.
                if ( length < 0 || length > Integer.MAX_VALUE )
                    throw new java.io.IOException( "Invalid " + getTypeName() + " length: " + length );
                contents = readContents( (int)length, inStr );
            }

            return createOctetString( contents );
        }
        catch ( DecodingException ex )
        {
            throw new DecodingException( ex, getTypeName() );
        }
    }
}
