/*
 * Decodes a two-element sequence, a PolicyOid followed by an arbitrary Asn1Value, and returns it
 * as a SignaturePolicyQualifierInfo. A DecodingException raised along the way gets the label
 * OtherRevVals() added as context before it is rethrown.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;
import lombok.SneakyThrows;

import java.io.InputStream;

final class OtherRevValsDecoder extends AbstractPrimitiveDecoder {
    public OtherRevValsDecoder() {
        builder.add(PolicyOid.DECODER);
        builder.add(Asn1Value.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        try {
            ASN1Sequence childs = decodeSequence(tag, in);
            // A sequence with any number of children other than two is rejected before the casts
            // below run.
            Asn1Assert.assertTrue(childs.size() == 2);
            return new SignaturePolicyQualifierInfo((PolicyOid) childs.get(0),
                    (Asn1Value) childs.get(1));
        } catch (Exception e) {
            if (e instanceof DecodingException) ((DecodingException) e).addContext("OtherRevVals()");
            throw e;
        }
    }
}
