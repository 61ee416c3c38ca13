/*
 * Decodes an X.509 certificate as a three-element sequence: the to-be-signed part, the signature
 * algorithm and the signature bits. A TagTypeMap holding one decoder per position parses the
 * fields, which are then checked and wrapped into a Certificate.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;

import java.io.InputStream;

final class CertificateDecoder implements Decoder2 {

    /**
     * Holds the field decoders in sequence order; the indexes read back in decode depend on the
     * order of the add calls in the constructor.
     */
    private final TagTypeMap sequenceDecoder = new TagTypeMap();

    public CertificateDecoder() {
        // this is - simply a sequence of those 3.
        this.sequenceDecoder.add( TBSCertificate.DECODER);
        this.sequenceDecoder.add( AlgorithmIdentifier.TEMPLATE);
        this.sequenceDecoder.add( BitString.DECODER);
    }

    @Override
    public final boolean matchesTag( Asn1Tag type) {
        return Certificate.TAG.equals( type);
    }

    @Override
    public final TaggedEncodable decode( InputStream is) throws DecodingException {
        return decode( Certificate.TAG, is);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) throws DecodingException {
        ASN1Sequence sequence = (ASN1Sequence) this.sequenceDecoder.decode( type, is);
        BitString bs = (BitString) sequence.get( 2);
        // A signature must fill whole bytes, so a nonzero pad-bit count rejects the certificate
        // before the other fields are cast.
        if( bs.getPadBits() != 0) {
            throw new DecodingException( "Signature does not fall into an integral number of bytes");
        }
        TBSCertificate tbs = (TBSCertificate) sequence.get( 0);
        AlgorithmIdentifier sigAlg = (AlgorithmIdentifier) sequence.get( 1);
        return new Certificate( tbs, sigAlg, bs);
    }

}
