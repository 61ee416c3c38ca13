/*
 * Decodes a three-element DER sequence into a CertificateList. The constructor registers element
 * decoders for the list body, the signature algorithm and the signature bits, and decode reads the
 * sequence and casts each position to its type.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class AlgorithmDecoder extends AbstractPrimitiveDecoder
{
    public AlgorithmDecoder()
    {
         super.builder.add(TBSCertList.DECODER);
         super.builder.add(AlgorithmIdentifier.TEMPLATE);
         super.builder.add(BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag currentTag, InputStream in)
    {
        // The casts expect positions 0, 1 and 2 to hold the types registered in the constructor,
        // in that order; other content fails with ClassCastException.
        ASN1Sequence seq = decodeSequence(currentTag, in);
        TBSCertList tbsList = (TBSCertList)seq.get(0);
        AlgorithmIdentifier signatureAlgorithm = (AlgorithmIdentifier)seq.get(1);
        BitString signature = (BitString)seq.get(2);
        return new CertificateList(tbsList, signatureAlgorithm, signature);
    }

}
