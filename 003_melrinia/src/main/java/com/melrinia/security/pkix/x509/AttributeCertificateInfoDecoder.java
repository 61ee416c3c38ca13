/*
 * Decodes an attribute certificate info structure from a BER stream into an
 * AttributeCertificateInfo. The constructor registers nine element decoders in sequence order, and
 * decode reads the parsed elements back by position. The first seven elements are required and go
 * to the constructor. The last two are optional and are applied through setters.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.primitive.AttributeSet2;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BitString;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class AttributeCertificateInfoDecoder extends BaseDecoder {

    /**
     * The order of the schema entries fixes the slot indices that decode reads, so adding or
     * reordering an entry shifts every later cast. Only the bit string and extensions entries at
     * slots 7 and 8 may be absent.
     */
    public AttributeCertificateInfoDecoder() {
        schema.add(AsnInteger.DECODER);
        schema.add(TripleSequence.TEMPLATE);
        schema.add(AttCertIssuer.TEMPLATE);
        schema.add(AlgorithmIdentifier.TEMPLATE);
        schema.add(AsnInteger.DECODER);
        schema.add(DualSequence.TEMPLATE);
        schema.add(AttributeSet2.decoder);
        schema.addOptional(BitString.DECODER);
        schema.addOptional(Extensions.TEMPLATE);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        // parseElements matches the stream against the schema and returns one element per schema
        // entry, in schema order.
        ASN1Sequence sequence = parseElements(tag, in);
        
        AsnInteger version = (AsnInteger) sequence.get(0);
        TripleSequence holder = (TripleSequence) sequence.get(1);
        AttCertIssuer issuer = (AttCertIssuer) sequence.get(2);
        AlgorithmIdentifier signature = (AlgorithmIdentifier) sequence.get(3);
        AsnInteger serialNumber = (AsnInteger) sequence.get(4);
        DualSequence attrCertValidityPeriod = (DualSequence) sequence.get(5);
        AttributeSet2 attributes = (AttributeSet2) sequence.get(6);
        
        AttributeCertificateInfo result = new AttributeCertificateInfo(version, holder, issuer, signature, serialNumber, attrCertValidityPeriod, attributes);
        
        // Slots 7 and 8 come from optional schema entries, so they are handed straight to the
        // setters without a presence check.
        result.setIssuerUniqueId((BitString) sequence.get(7));
        result.setSignatureValue((Extensions) sequence.get(8));

        return result;
    }
}
