/*
 * Decodes a signed attribute certificate as a three-field sequence of certificate info, signature
 * algorithm and signature bits, and wraps the parts in an AlgorithmDigest.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SignedValueDecoder extends BaseDecoder {

    public SignedValueDecoder() {
        this.schema.add( AttributeCertificateInfo.DECODER);
        this.schema.add( AlgorithmIdentifier.TEMPLATE);
        this.schema.add( BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) {
        // parseElements applies the schema in order, so indexes 0 to 2 below follow the order of
        // the add calls in the constructor.
        ASN1Sequence seq = parseElements( type, is);

        AttributeCertificateInfo acinf = (AttributeCertificateInfo) seq.get( 0);
        AlgorithmIdentifier alg = (AlgorithmIdentifier) seq.get( 1);
        BitString signature = (BitString) seq.get( 2);
        return new AlgorithmDigest( acinf, alg, signature);
    }
}
