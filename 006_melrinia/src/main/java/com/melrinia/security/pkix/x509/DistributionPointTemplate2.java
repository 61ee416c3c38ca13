package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

/**
 * Decodes a three-field sequence of GeneralNames, an integer and an optional bit string, and
 * builds an IssuerSerial from it. The get calls read positions in the order the builder entries
 * were added, so reordering the constructor lines changes which value each cast receives.
 */
final class DistributionPointTemplate2 extends AbstractPrimitiveDecoder {
    public DistributionPointTemplate2() {
        builder.add(GeneralNames.TEMPLATE);
        builder.add(AsnInteger.DECODER);
        builder.addOptional(BitString.DECODER );
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
        final ASN1Sequence seq = decodeSequence(tag, is);
        int i = 0;
        final GeneralNames issuer = (GeneralNames) seq.get(i++);
        final AsnInteger serial = (AsnInteger) seq.get(i++);
        final BitString issuerUid = (BitString) seq.get(i++);
       
        return new IssuerSerial(issuer, serial, issuerUid);
    }

}
