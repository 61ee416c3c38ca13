/*
 * Decodes a three-element sequence of TBSCertList, AlgorithmIdentifier and BitString into a
 * CertificateList.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class TripleParser extends BaseDecoder {

    public TripleParser() {
        super();
        // The add order fixes which decoder reads each element. Positions 0, 1 and 2 below must
        // follow it, or the casts throw ClassCastException.
        schema.add( TBSCertList.DECODER );
        schema.add( AlgorithmIdentifier.TEMPLATE );
        schema.add( BitString.DECODER );
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag decoderTag, InputStream in) {
        ASN1Sequence seq = parseElements( decoderTag, in );

        TBSCertList tbsCertList = (TBSCertList) seq.get( 0 );
        AlgorithmIdentifier algid = (AlgorithmIdentifier) seq.get( 1 );
        BitString signature = (BitString) seq.get( 2 );
        return new CertificateList( tbsCertList, algid, signature );
    }
}
