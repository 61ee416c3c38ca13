package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class HolderTemplate extends AbstractPrimitiveDecoder
{

    public HolderTemplate()
    {
        super();

        // Each of the three fields is optional and keyed by its own context tag, so they may
        // appear in any subset but keep the 0, 1, 2 order.
        builder.addOptional( ASN1Tag.contextSpecific( 0L ), IssuerSerial.TEMPLATE );
        builder.addOptional( ASN1Tag.contextSpecific( 1L ), GeneralNames.TEMPLATE );
        builder.addOptional( ASN1Tag.contextSpecific( 2L ), TypedAlgorithmInfo.TEMPLATE );
    }

    @Override
    public final ASN1Parameters decode( ASN1Tag tag, InputStream source )
    {
        // Absent optional fields come back from get as null, so Holder may receive any mix of
        // nulls.
        final ASN1Encoder decoder = (ASN1Encoder) builder.decode( tag, source );
        return new Holder( (IssuerSerial) decoder.get( 0 ), (GeneralNames) decoder
            .get( 1 ), (TypedAlgorithmInfo) decoder.get( 2 ) );
    }
}
