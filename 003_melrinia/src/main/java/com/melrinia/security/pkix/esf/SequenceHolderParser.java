/*
 * Decodes an outer sequence whose single element is a sequence of SignaturePolicyReference items,
 * and hands that inner sequence unchanged to a new OcspListIDs.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SequenceHolderParser extends BaseDecoder {
    public SequenceHolderParser() {
        schema.add(ASN1Sequence.newParser(SignaturePolicyReference.DECODER));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream instream) {
        ASN1Sequence values = parseElements(tag, instream);
        OcspListIDs ids = new OcspListIDs();
        // Index 0 is the only schema element, which is the inner sequence.
        ids.items = (ASN1Sequence) values.get(0);
        return ids;
    }
}
