package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AttributeSet2;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AttributeCertificateInfo
    extends TaggedPrimitive
{
    private IntegerValue    version;
    private Holder          holder;
    private AttCertIssuer   issuer;
    private AlgorithmIdentifier signature;
    private IntegerValue    serialNumber;
    private TypeValuePair   attributes;
    private AttributeSet2  validityPeriod;
    private Asn1BitString      issuerUniqueId;
    private Extensions      extensions;

    public AttributeCertificateInfo( Holder holder, AttCertIssuer issuer,
        AlgorithmIdentifier signature,
        IntegerValue serialNumber, TypeValuePair attributes,
        AttributeSet2 validityPeriod )
    {
        // Defaults the version to v2 and leaves issuerUniqueId and extensions unset.
        this( Version.v2.toIntegerValue(), holder, issuer, signature, serialNumber,
            attributes, validityPeriod );
    }

    public AttributeCertificateInfo( IntegerValue version, Holder holder,
        AttCertIssuer issuer, AlgorithmIdentifier signature,
        IntegerValue serialNumber, TypeValuePair attributes,
        AttributeSet2 validityPeriod )
    {
        super( AttributeCertificateInfo.class );
        // All seven mandatory fields are rejected when null; the two optional fields are set
        // separately and may stay null.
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

    public IntegerValue getVersion()
    {
        return version;
    }

    public void setVersion( IntegerValue version )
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

    public IntegerValue getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber( IntegerValue serialNumber )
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

    public Asn1BitString getIssuerUniqueId()
    {
        return issuerUniqueId;
    }

    public void setIssuerUniqueId( Asn1BitString issuerUniqueId )
    {
        // Null is allowed here; encode then omits the field.
        this.issuerUniqueId = issuerUniqueId;
    }

    public Extensions getExtensions()
    {
        return extensions;
    }

    public void setExtensions( Extensions extensions )
    {
        // Null is allowed here; encode then omits the extensions.
        this.extensions = extensions;
    }

    public static AttributeCertificateInfo decode(
        byte[] encoded ) throws PKIXException
    {
        try
        {
            return (AttributeCertificateInfo) ASN1Decoder2
                .decode( TEMPLATE, encoded );
        }
        catch ( ASN1Exception e )
        {
            // Any ASN.1 parse failure surfaces as PKIXException with code 2.
            throw new PKIXException( 2,
                e );
        }
    }

    @Override
    public void encode( ASN1Tag tag,
        OutputStream out ) throws IOException
    {
        // Field order must match AttributeCertificateInfoTemplate, which reads the elements back
        // by position 0 to 8.
        final ASN1Encoder encoder = new ASN1Encoder();
        encoder.add( version );
        encoder.add( holder );
        encoder.add( issuer );
        encoder.add( signature );
        encoder.add( serialNumber );
        encoder.add( attributes );
        encoder.add( validityPeriod );
        // The two optional fields are written only when non-null.
        encoder.addOptional( issuerUniqueId );
        encoder.addOptional( extensions );
        encoder.encode( tag, out );
    }

    public static final ASN1Decoder TEMPLATE = new AttributeCertificateInfoTemplate();
}
