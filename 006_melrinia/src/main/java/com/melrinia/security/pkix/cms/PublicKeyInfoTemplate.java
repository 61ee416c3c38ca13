package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Decodes the two-element algorithm-and-key sequence; both elements are mandatory, so neither
 * index can be null.
 */
final class PublicKeyInfoTemplate extends AbstractPrimitiveDecoder {
    public PublicKeyInfoTemplate() {
        this.builder.addElement(AlgorithmIdentifier.TEMPLATE);
        this.builder.addElement(Asn1BitString.TEMPLATE);
    }
    
    @Override
    public final ASN1Parameters decode(final ASN1Tag in, final InputStream source) {
        final ASN1Encoder dec = decodeSequence(in, source);
        return new PublicKeyInfo((AlgorithmIdentifier)dec.elementAt(0), (Asn1BitString)dec.elementAt(1));
    }
}
