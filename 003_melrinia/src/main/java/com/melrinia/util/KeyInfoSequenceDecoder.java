package com.melrinia.util;

import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

/**
 * Decodes the sequence PkixKeyInfoSequence.encode writes: the DualKeyStructure, the public key part
 * [0] IMPLICIT OPTIONAL and the signature part [2] EXPLICIT.
 */
final class KeyInfoSequenceDecoder extends BaseDecoder {
    public KeyInfoSequenceDecoder() {
        super();
        schema.add(DualKeyStructure.PARSER);
        schema.addOptional(Asn1Tag.valueOf(0L), OctetStringValue.DECODER);
        schema.add(new ExplicitTaggedParser(Asn1Tag.valueOf(2L), OctetStringValue.DECODER));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream istr) {
        ASN1Sequence seq = parseElements(tag, istr);
        return new PkixKeyInfoSequence((DualKeyStructure) seq.get(0), (OctetStringValue) seq.get(1),
                (OctetStringValue) ((TaggedValue) seq.get(2)).getValue());
    }
}
