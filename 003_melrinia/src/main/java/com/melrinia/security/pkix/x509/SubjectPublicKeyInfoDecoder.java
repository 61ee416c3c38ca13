/*
 * Decodes a subject public key info as a two-field sequence, an algorithm identifier followed by
 * the key bits, and wraps them in a SubjectPublicKeyInfo.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SubjectPublicKeyInfoDecoder extends BaseDecoder {

    public SubjectPublicKeyInfoDecoder() {
        this.schema.add( AlgorithmIdentifier.TEMPLATE);
        this.schema.add( BitString.DECODER);
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag type, InputStream is) {
        ASN1Sequence seq = parseElements( type, is);
        AlgorithmIdentifier algId = (AlgorithmIdentifier) seq.get( 0);
        // The key bit string is passed on as read; unlike CertificateDecoder, this decoder makes
        // no pad-bit check.
        BitString key = (BitString) seq.get( 1);
        return new SubjectPublicKeyInfo( algId, key);
    }

}
