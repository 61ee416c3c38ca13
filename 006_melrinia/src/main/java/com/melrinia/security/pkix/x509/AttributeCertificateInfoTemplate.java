/*
 * Decodes an attribute certificate info SEQUENCE. The constructor registers nine element decoders
 * whose order must match AttributeCertificateInfo.encode. decode reads the sequence and builds the
 * object from positions 0 to 6, then sets the two optional trailing elements.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.primitive.AttributeSet2;

import java.io.InputStream;

final class AttributeCertificateInfoTemplate
    extends AbstractPrimitiveDecoder
{
    public AttributeCertificateInfoTemplate()
    {
        super();
        
        // Version first; a second AsnInteger decoder at position 4 reads the serial number.
        builder.add( AsnInteger.DECODER );
        builder.add( Holder.DECODER );
        builder.add( AttCertIssuer.TEMPLATE );
        builder.add( AlgorithmIdentifier.TEMPLATE );
        builder.add( AsnInteger.DECODER );
        builder.add( TypeValuePair.DECODER );
        builder.add( AttributeSet2.DECODER );
        // Only the last two elements are optional, so every required element comes before them.
        builder.addOptional( BitString.DECODER );
        builder.addOptional( Extensions.TEMPLATE );
    }
    
    @Override
    public final TaggedEncodable decode( Asn1Tag tag, InputStream source )
    {
        final ASN1Sequence decoder = decodeSequence( tag, source );
        final AttributeCertificateInfo ac = new AttributeCertificateInfo(
            (AsnInteger) decoder.get( 0 ), (Holder) decoder.get( 1 ),
            (AttCertIssuer) decoder.get( 2 ),
            (AlgorithmIdentifier) decoder.get( 3 ),
            (AsnInteger) decoder.get( 4 ),
            (TypeValuePair) decoder.get( 5 ), (AttributeSet2) decoder.get( 6 ) );
        // Positions 7 and 8 go through setters because the constructor takes only the seven
        // required values.
        ac.setIssuerUniqueId( (BitString) decoder.get( 7 ) );
        ac.setExtensions( (Extensions) decoder.get( 8 ) );
        return ac;
    }
}
