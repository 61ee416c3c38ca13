package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.AttributeSet2;

import java.io.InputStream;

final class AttributeCertificateInfoTemplate
    extends AbstractPrimitiveDecoder
{
    public AttributeCertificateInfoTemplate()
    {
        super();
        
        // The version and serial number share the integer decoder and are told apart only by
        // position, 0 and 4.
        builder.add( IntegerValue.DECODER );
        builder.add( Holder.DECODER );
        builder.add( AttCertIssuer.TEMPLATE );
        builder.add( AlgorithmIdentifier.TEMPLATE );
        builder.add( IntegerValue.DECODER );
        builder.add( TypeValuePair.DECODER );
        builder.add( AttributeSet2.DECODER );
        // The two trailing optional elements return null from get when absent.
        builder.addOptional( Asn1BitString.DECODER );
        builder.addOptional( Extensions.TEMPLATE );
    }
    
    @Override
    public final ASN1Parameters decode( ASN1Tag tag, InputStream source )
    {
        final ASN1Encoder decoder = decodeSequence( tag, source );
        final AttributeCertificateInfo ac = new AttributeCertificateInfo(
            (IntegerValue) decoder.get( 0 ), (Holder) decoder.get( 1 ),
            (AttCertIssuer) decoder.get( 2 ),
            (AlgorithmIdentifier) decoder.get( 3 ),
            (IntegerValue) decoder.get( 4 ),
            (TypeValuePair) decoder.get( 5 ), (AttributeSet2) decoder.get( 6 ) );
        // Optional fields go through setters because the constructor rejects nulls only for
        // mandatory ones.
        ac.setIssuerUniqueId( (Asn1BitString) decoder.get( 7 ) );
        ac.setExtensions( (Extensions) decoder.get( 8 ) );
        return ac;
    }
}
