/*
 * Decodes a two-element sequence. The constructor registers decoders for a policy OID and an octet
 * string. decode parses the sequence and builds a DualKeyStructure from element 0 and element 1.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class StructureParserImpl extends BaseDecoder {
    public StructureParserImpl() {
        super();
        schema.add(PolicyOid.DECODER);
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream istr) {
        ASN1Sequence asn1Sequence = parseElements(tag, istr);
        // Element order is fixed. If an element has another type, the cast throws
        // ClassCastException.
        return new DualKeyStructure((PolicyOid) asn1Sequence.getElement(0), (OctetStringValue) asn1Sequence
                .getElement(1));
    }
}
