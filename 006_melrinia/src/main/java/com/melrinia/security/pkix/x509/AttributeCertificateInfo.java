/*
 * Holds the fields of an attribute certificate's info block and converts them to and from ASN.1.
 * Seven fields are required and checked for null, while the issuer unique id and extensions are
 * optional and set only through setters. encode writes the fields in a fixed order that
 * AttributeCertificateInfoTemplate reads back by position, so the two orders must match. The
 * static decode runs TEMPLATE over raw bytes and turns parse failures into PKIXException.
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
import com.melrinia.security.pkix.primitive.AttributeSet2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AttributeCertificateInfo
    extends TaggedPrimitive
{
    private AsnInteger    version;
    private Holder          holder;
    private AttCertIssuer   issuer;
    private AlgorithmIdentifier signature;
    private AsnInteger    serialNumber;
    private TypeValuePair   attributes;
    private AttributeSet2  validityPeriod;
    private BitString      issuerUniqueId;
    private Extensions      extensions;

    /**
     * Fills in the version as v2, then delegates to the full constructor.
     */
    public AttributeCertificateInfo( Holder holder, AttCertIssuer issuer,
        AlgorithmIdentifier signature,
        AsnInteger serialNumber, TypeValuePair attributes,
        AttributeSet2 validityPeriod )
    {
        this( Version.v2.toIntegerValue(), holder, issuer, signature, serialNumber,
            attributes, validityPeriod );
    }

    /**
     * A null in any of the seven arguments is rejected by verifyNotNull. The issuer unique id and
     * extensions stay null until their setters are called.
     */
    public AttributeCertificateInfo( AsnInteger version, Holder holder,
        AttCertIssuer issuer, AlgorithmIdentifier signature,
        AsnInteger serialNumber, TypeValuePair attributes,
        AttributeSet2 validityPeriod )
    {
        super( AttributeCertificateInfo.class );
        PKIXUtils.verifyNotNull( version, holder, issuer, signature,
            serialNumber, attributes, validityPeriod );
        this.version = version;
        this.holder = holder;
        this.issuer = issuer;
        this.signature = signature;
        this.serialNumber = serialNumber;
        this.attributes = attributes;
        this.validityPeriod = validityPeriod;
    }

    public AsnInteger getVersion()
    {
        return version;
    }

    /**
     * Each setter for a required field repeats the null check, so a value that passed construction
     * cannot later be cleared to null.
     */
    public void setVersion( AsnInteger version )
    {
        PKIXUtils.verifyNotNull( version );
        this.version = version;
    }

    public Holder getHolder()
    {
        return holder;
    }

    public void setHolder( Holder holder )
    {
        PKIXUtils.verifyNotNull( holder );
        this.holder = holder;
    }

    public AttCertIssuer getIssuer()
    {
        return issuer;
    }

    public void setIssuer( AttCertIssuer issuer )
    {
        PKIXUtils.verifyNotNull( issuer );
        this.issuer = issuer;
    }

    public AlgorithmIdentifier getSignature()
    {
        return signature;
    }

    public void setSignature( AlgorithmIdentifier signature )
    {
        PKIXUtils.verifyNotNull( signature );
        this.signature = signature;
    }

    public AsnInteger getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber( AsnInteger serialNumber )
    {
        PKIXUtils.verifyNotNull( serialNumber );
        this.serialNumber = serialNumber;
    }

    public TypeValuePair getAttributes()
    {
        return attributes;
    }

    public void setAttributes( TypeValuePair attributes )
    {
        PKIXUtils.verifyNotNull( attributes );
        this.attributes = attributes;
    }

    public AttributeSet2 getValidityPeriod()
    {
        return validityPeriod;
    }

    public void setValidityPeriod( AttributeSet2 validityPeriod )
    {
        PKIXUtils.verifyNotNull( validityPeriod );
        this.validityPeriod = validityPeriod;
    }

    public BitString getIssuerUniqueId()
    {
        return issuerUniqueId;
    }

    /**
     * Unlike the required fields, this setter takes null and does no check.
     */
    public void setIssuerUniqueId( BitString issuerUniqueId )
    {
        this.issuerUniqueId = issuerUniqueId;
    }

    public Extensions getExtensions()
    {
        return extensions;
    }

    /**
     * Takes null as well; null leaves the extensions unset for the addOptional call in encode.
     */
    public void setExtensions( Extensions extensions )
    {
        this.extensions = extensions;
    }

    /**
     * The result is cast to AttributeCertificateInfo, which holds because TEMPLATE builds that
     * type. A DecodingException becomes PKIXException with code 2.
     */
    public static AttributeCertificateInfo decode(
        byte[] encoded ) throws PKIXException
    {
        try
        {
            return (AttributeCertificateInfo) BerUtil
                .decode( TEMPLATE, encoded );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException( 2,
                e );
        }
    }

    /**
     * Writes the SEQUENCE under the given tag. The order of the add calls is the order the
     * template's get indexes expect: version at 0 through validityPeriod at 6.
     */
    @Override
    public void encode( Asn1Tag tag,
        OutputStream out ) throws IOException
    {
        final ASN1Sequence encoder = new ASN1Sequence();
        encoder.add( version );
        encoder.add( holder );
        encoder.add( issuer );
        encoder.add( signature );
        encoder.add( serialNumber );
        encoder.add( attributes );
        encoder.add( validityPeriod );
        // The two fields with no constructor parameter go through addOptional and sit at indexes 7
        // and 8.
        encoder.addOptional( issuerUniqueId );
        encoder.addOptional( extensions );
        encoder.encode( tag, out );
    }

    /**
     * Shared decoder instance used by decode and available to enclosing structures.
     */
    public static final Decoder2 TEMPLATE = new AttributeCertificateInfoTemplate();
}
