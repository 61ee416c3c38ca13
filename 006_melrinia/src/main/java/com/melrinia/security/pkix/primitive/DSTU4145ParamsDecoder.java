/*
 * Decodes a sequence whose first element is itself an inner sequence, a binary-curve parameter
 * block followed by an object identifier. An optional octet string may follow it, and
 * DSTU4145Params is built from the two outer elements.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.asn1.Asn1SequenceBuilder;
import com.melrinia.security.asn1.Asn1Structure;
import com.melrinia.util.TagTypeMap;

import java.io.InputStream;

final class DSTU4145ParamsDecoder extends AbstractPrimitiveDecoder {

    public DSTU4145ParamsDecoder() {
        Asn1SequenceBuilder sequence = new Asn1SequenceBuilder();
        sequence.add(ECBinaryParameters.DECODER);
        sequence.add(PolicyOid.DECODER);
        // The inner sequence counts as a single entry of the outer template, so decode receives it
        // whole at index 0 and the optional octet string at index 1.
        builder.add(sequence);
        builder.addOptional(OctetStringValue.DECODER);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder#decode(com
     * .melrinia.security.asn1.Asn1Tag, java.io.InputStream)
     */
    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        TagTypeMap decoder = new TagTypeMap();
        Asn1SequenceBuilder sequence = new Asn1SequenceBuilder();
        sequence.add(ECBinaryParameters.DECODER);
        sequence.add(PolicyOid.DECODER);
        decoder.add(sequence);
        decoder.addOptional(OctetStringValue.DECODER);
        ASN1Sequence result = decodeSequence(tag, input);
        Asn1Structure params = (Asn1Structure) result.get(0);
        // Index 1 is the optional octet string, the last entry registered in the constructor.
        OctetStringValue oid = (OctetStringValue) result.get(1);
        return new DSTU4145Params(params, oid);
    }

}
