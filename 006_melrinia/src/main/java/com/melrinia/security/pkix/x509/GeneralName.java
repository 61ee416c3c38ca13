/*
 * Represents one general name as a name type plus a wrapped ASN.1 value, and encodes it under the
 * tag taken from that type. Directory names are written nested inside an outer tagged element,
 * while every other type is written with the type's tag in place of the value's own. For IP
 * addresses toString prints the octets in dotted form, and parseIpAddress builds such a name from
 * that dotted text. Decoding goes through TEMPLATE.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.exception.ExtensionNotFoundException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;

import java.io.IOException;
import java.io.OutputStream;

public class GeneralName
    extends TaggedPrimitive2
{
    /**
     * Picks both the tag used on encode and the branch taken in encode and toString.
     */
    private final GeneralNameType nameType;

    public GeneralName( GeneralNameType nameType, TaggedEncodable name )
    {
        super( GeneralName.class, name );
        debug( "type = " + nameType + ", name = " + name );
        this.nameType = nameType;
    }

    public GeneralNameType getNameType()
    {
        return nameType;
    }

    /**
     * The tag comes from the name type rather than from the wrapped value.
     */
    @Override
    public Asn1Tag getTag()
    {
        return nameType.getTag();
    }

    /**
     * Wraps every ASN.1 parse failure in PKIXException with code 2; callers see no DecodingException.
     */
    public static GeneralName decode( byte[] encoded )
        throws PKIXException
    {
        try
        {
            return (GeneralName) BerUtil.decode( TEMPLATE,
                encoded );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException( 2,
                e );
        }
    }

    /**
     * A directory name gets a TaggedObject2 that holds the full encoding of the wrapped value.
     * Other types pass the tag straight to the wrapped value's own encode.
     */
    @Override
    public void encode( OutputStream out )
        throws IOException
    {
        if ( nameType == GeneralNameType.DIRECTORY_NAME )
        {
            new TaggedObject2( getTag(), wrapped )
                .encode( out );
        }
        else
        {
            wrapped.encode( getTag(), out );
        }
    }

    /**
     * The given tag is ignored; the name type's tag is always used.
     */
    @Override
    public void encode( Asn1Tag tag, OutputStream out )
        throws IOException
    {
        encode( out );
    }

    @Override
    public String toString()
    {
        StringBuilder toStr;
        if ( nameType == GeneralNameType.IP_ADDRESS )
        {
            // address and mask halves, each dotted, joined by '/'
            final byte[] addresses = ( (OctetStringValue) wrapped )
                .getOctets();
            toStr = new StringBuilder();
            final int addrParts = 2;
            for ( int cntAddr = 0; cntAddr < addrParts; cntAddr++ )
            {
                for ( int i = 0; i < addresses.length / addrParts; i++ )
                {
                    // & 0xFF turns the signed byte into 0..255, so 0xC0 prints as 192 and not -64.
                    toStr
                        .append( ( addresses[i
                            + cntAddr
                            * addresses.length
                            / addrParts] & 0xFF ) )
                        .append( '.' );
                }
                // Replaces the trailing '.' of each half with '/'.
                toStr.deleteCharAt( toStr.length() - 1 ).append( '/' );
            }
            // Drops the '/' left after the second half.
            toStr.deleteCharAt( toStr.length() - 1 );
        }
        else
        {
            toStr = new StringBuilder();
            toStr.append( "GeneralName [" ).append( "type=" ).append( nameType )
                .append( ", " ).append( "name=" ).append( this.wrapped ).append( "]" );
        }
        return toStr.toString();
    }

    public static GeneralName parseIpAddress( String address )
        throws ExtensionNotFoundException
    {
        address = address.replace( '/', '.' );
        final String[] addrParts = address.split( "\\." );
        if ( addrParts.length != 8
            && addrParts.length != 32 )
        {
            throw new ExtensionNotFoundException( "Illegal address length" );
        }

        final byte[] addresses = new byte[addrParts.length];
        for ( int i = 0; i < addrParts.length; i++ )
        {
            // Each part is parsed as a decimal int and cast to byte, so "255" is stored as -1.
            // Text that is not a number throws NumberFormatException.
            addresses[i] = (byte) Integer.parseInt( addrParts[i] );
        }
        final OctetStringValue octetString = new OctetStringValue(
            addresses );

        return new GeneralName( GeneralNameType.IP_ADDRESS,
            octetString );
    }

    public static final GeneralNameDecoder TEMPLATE = new GeneralNameDecoder();
}
