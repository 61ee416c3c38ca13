/*
 * Holds one revoked-certificate entry: a serial number, a revocation time and optional extensions,
 * encoded as a SEQUENCE in that order. The one-argument constructor stamps the current time, and
 * the other takes a given time. getReasonExtension looks up the CRL reason within the extensions,
 * and the static decode uses TEMPLATE.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CRLReason;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class RevokedCertificate
    extends TaggedPrimitive
{
    private AsnInteger userCertificate;
    private Time         revocationDate;
    private Extensions   extensions;

    /**
     * Uses the current local time with milliseconds set to zero, so the stored time holds whole
     * seconds. Extensions start as null.
     */
    public RevokedCertificate( AsnInteger userCertificate )
    {
        super( RevokedCertificate.class );
        PKIXUtils.verifyNotNull( userCertificate );
        this.userCertificate = userCertificate;
        final Calendar cal = Calendar.getInstance();
        cal.set( Calendar.MILLISECOND, 0 );
        final Date date = cal.getTime();
        this.revocationDate = new Time( date );
        extensions = null;
    }

    /**
     * The serial and the given time must both be non-null; extensions keep their default of null.
     */
    public RevokedCertificate( AsnInteger userCertificate,
        Time revocationDate )
    {
        super( RevokedCertificate.class );
        PKIXUtils.verifyNotNull( userCertificate, revocationDate );
        this.userCertificate = userCertificate;
        this.revocationDate = revocationDate;
    }

    public AsnInteger getUserCertificate()
    {
        return userCertificate;
    }

    public void setUserCertificate( AsnInteger userCertificate )
    {
        PKIXUtils.verifyNotNull( userCertificate );
        this.userCertificate = userCertificate;
    }

    public Time getRevocationDate()
    {
        return revocationDate;
    }

    public void setRevocationDate( Time revocationDate )
    {
        // No null check here, unlike the constructors and setUserCertificate.
        this.revocationDate = revocationDate;
    }

    public Extensions getExtensions()
    {
        return extensions;
    }

    public void setExtensions( Extensions extensions )
    {
        this.extensions = extensions;
    }

    /**
     * Returns null in two cases: when no extensions are set, and when getDecoded or the cast
     * throws any exception. A caller cannot tell a missing reason from one that failed to decode.
     */
    public CRLReason getReasonExtension()
    {
        if ( extensions == null )
        {
            return null;
        }

        CRLReason ext;
        try
        {
            ext = (CRLReason) extensions
                .getDecoded( CRLReason.OID );
        }
        catch ( Exception e )
        {
            ext = null;
        }
        return ext;
    }

    /**
     * A DecodingException becomes PKIXException with code 2; the result is cast because TEMPLATE
     * builds a RevokedCertificate.
     */
    public static RevokedCertificate decode(
        byte[] encoded ) throws PKIXException
    {
        try
        {
            return (RevokedCertificate) BerUtil
                .decode( TEMPLATE, encoded );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException( 2,
                e );
        }
    }

    /**
     * Serial, then time, then the optional extensions.
     */
    @Override
    public void encode( Asn1Tag tag, OutputStream out )
        throws IOException
    {
        final ASN1Sequence encoder = new ASN1Sequence();
        encoder.add( userCertificate );
        encoder.add( revocationDate );
        encoder.addOptional( extensions );
        encoder.encode( tag, out );
    }

    @Override
    public String toString()
    {
        // Prints the Date held by the revocation time, not the Time object itself.
        return new StringBuilder().append( "RevokedCertificate [" )
            .append( "certSN=" ).append( this.userCertificate )
            .append( ", " ).append( "revocationDate=" )
            .append( this.revocationDate.getDate() ).append( ", " )
            .append( "extensions=" ).append( this.extensions ).append( "]" )
            .toString();
    }

    public static final Decoder2 TEMPLATE = new RevokedCertificateTemplate();
}
