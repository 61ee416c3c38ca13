package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.AnyValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;
import lombok.SneakyThrows;

import java.io.InputStream;

/**
 * Decodes an identifier plus an arbitrary value into a SignaturePolicyHash.
 */
final class OtherRevRefsDecoder extends AbstractPrimitiveDecoder {
    public OtherRevRefsDecoder() {
        builder.addField(PolicyOid.DECODER);
        builder.addField(AnyValue.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        try {
            ASN1Sequence childs = decodeSequence(tag, in);
            // Exactly two children are required; a mismatch fails the assert instead of producing
            // a partial object.
            Asn1Assert.assertTrue(childs.size() == 2);
            return new SignaturePolicyHash((PolicyOid) childs.get(0),
                    (AnyValue) childs.get(1));
        } catch (DecodingException e) {
            // The context label is added before rethrowing, and SneakyThrows lets the checked
            // exception pass through the signature.
            e.addContext("OtherRevRefs()");
            throw e;
        }
    }
}
