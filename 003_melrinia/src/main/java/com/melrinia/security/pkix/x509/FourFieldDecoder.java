/*
 * Decodes an ASN.1 sequence of a public key info, an optional object identifier, an algorithm
 * identifier and a bit string, and wraps the four in a SignedPublicKeyInfo.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;

import java.io.InputStream;

final class FourFieldDecoder extends com.melrinia.security.pkix.primitive.SequenceDecoder {

    /**
     * Templates are registered in the element order expected on the wire, and decode reads
     * elements by those same positions, so reordering here breaks the casts.
     */
    public FourFieldDecoder() {
        templates.addTemplate(SubjectPublicKeyInfo.TEMPLATE);
        templates.addOptionalTemplate(ASN1ObjectIdentifier.TEMPLATE);
        templates.addTemplate(AlgorithmIdentifier.TEMPLATE);
        templates.addTemplate(com.melrinia.security.asn1.ASN1BitString.TEMPLATE);
    }

    @Override
    public final com.melrinia.security.asn1.ASN1Encodable decode(final com.melrinia.security.asn1.ASN1Tag tag,
                                                           final InputStream is) {
        // Indices 0 to 3 below follow the constructor's template order.
        final com.melrinia.security.asn1.ASN1Sequence sequence = decodeSequence(tag, is);
        final SubjectPublicKeyInfo publicKeyInfo = (SubjectPublicKeyInfo) sequence.getElement(0);
        final ASN1ObjectIdentifier pop = (ASN1ObjectIdentifier) sequence.getElement(1);
        final AlgorithmIdentifier popSystem = (AlgorithmIdentifier) sequence.getElement(2);
        final com.melrinia.security.asn1.ASN1BitString signature = (com.melrinia.security.asn1.ASN1BitString) sequence.getElement(3);
        return new SignedPublicKeyInfo(publicKeyInfo, pop, popSystem, signature);
    }
}
