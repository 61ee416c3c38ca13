/*
 * Holds an issuer's general names, a serial number and an optional issuer unique id, and encodes
 * them as a SEQUENCE in that order. The static decode runs TEMPLATE over raw bytes and reports
 * ASN.1 parse failures as PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class IssuerSerial
    extends PrimitiveBase
{
    private final GeneralNames issuer;
    private final AsnInteger serial;
    private final BitString  issuerUniqueId;

    /**
     * The issuer and serial must not be null; issuerUID may be null and is then encoded through
     * addOptional.
     */
    public IssuerSerial( GeneralNames issuer, AsnInteger serial,
        BitString issuerUID )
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

    public AsnInteger getSerial()
    {
        return serial;
    }

    public BitString getIssuerUniqueId()
    {
        return issuerUniqueId;
    }

    /**
     * Uses the named code INCORRECT_DECODING_ASN1 and keeps the DecodingException as the cause.
     */
    public static IssuerSerial decode(
        byte[] encoded ) throws PKIXException
    {
        try
        {
            return (IssuerSerial) BerUtil.decode( TEMPLATE,
                encoded );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,
                e );
        }
    }

    /**
     * The element order issuer, serial, unique id is the order a decoder must read them back in.
     */
    @Override
    public void encode( Asn1Tag tag, OutputStream out )
        throws IOException
    {
        final ASN1Sequence encoder = new ASN1Sequence();
        encoder.add( issuer );
        encoder.add( serial );
        encoder.addOptional( issuerUniqueId );
        encoder.encode( tag, out );
    }

    /**
     * Both decode here and HolderTemplate cast this decoder's output to IssuerSerial.
     */
    public static final Decoder2 TEMPLATE = new DistributionPointTemplate2();
}
