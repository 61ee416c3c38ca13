package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class IssuerSerial
    extends TaggedPrimitive
{
    private final GeneralNames issuer;
    private final IntegerValue serial;
    private final Asn1BitString  issuerUniqueId;

    /**
     * Issuer and serial are required; the unique identifier may be null and is then left out of
     * the encoding.
     */
    public IssuerSerial( GeneralNames issuer, IntegerValue serial,
        Asn1BitString issuerUID )
    {
        super( IssuerSerial.class );
        PKIXUtils.verifyNotNull( issuer, serial );
        this.issuer = issuer;
        this.serial = serial;
        this.issuerUniqueId = issuerUID;
    }

    public GeneralNames getIssuer()
    {
        return issuer;
    }

    public IntegerValue getSerial()
    {
        return serial;
    }

    public Asn1BitString getIssuerUniqueId()
    {
        return issuerUniqueId;
    }

    public static IssuerSerial decode(
        byte[] encoded ) throws PKIXException
    {
        try
        {
            return (IssuerSerial) ASN1Decoder2.decode( TEMPLATE,
                encoded );
        }
        catch ( ASN1Exception e )
        {
            throw new PKIXException( 2,
                e );
        }
    }

    @Override
    public void encode( ASN1Tag tag, OutputStream out )
        throws IOException
    {
        // Order must match the element order that TEMPLATE reads back.
        final ASN1Encoder encoder = new ASN1Encoder();
        encoder.add( issuer );
        encoder.add( serial );
        encoder.addOptional( issuerUniqueId );
        encoder.encode( tag, out );
    }

    /**
     * Decoding goes through DistributionPointTemplate2, so the decode method casts the result it
     * produces to IssuerSerial.
     */
    public static final ASN1Decoder TEMPLATE = new DistributionPointTemplate2();
}
