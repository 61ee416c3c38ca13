/*
 * Decodes a sequence of a PolicyOid followed by an Asn1Value and builds a SignaturePolicyHash from
 * the two, taken by position.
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

final class SignaturePolicyHashReader extends AbstractPrimitiveDecoder {
    public SignaturePolicyHashReader() {
        builder.add(PolicyOid.DECODER);
        builder.add(Asn1Value.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        try {
            ASN1Sequence childs = decodeSequence(tag, in);
            // Exactly two children are required, so any other count fails here rather than at the
            // casts.
            Asn1Assert.assertTrue(childs.size() == 2);
            return new SignaturePolicyHash((PolicyOid) childs.get(0),
                    (Asn1Value) childs.get(1));
        } catch (Exception e) {
            // Only a DecodingException gets the SignaturePolicyHash() context label, and every
            // exception is rethrown unchanged. @SneakyThrows lets checked exceptions pass this
            // method's signature.
            if (e instanceof DecodingException) ((DecodingException) e).addContext("SignaturePolicyHash()");
            throw e;
        }
    }
}
