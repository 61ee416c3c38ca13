/*
 * Decoder that reads a sequence of an object identifier followed by any ASN.1 value, and builds an
 * OtherRevRefs from the two parts.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import lombok.SneakyThrows;

import java.io.InputStream;

final class OtherRevRefsDecoder extends BaseDecoder {
    public OtherRevRefsDecoder() {
        // Schema order must match the element order: the identifier is read first, then the value.
        schema.add(PolicyOid.DECODER);
        schema.add(Asn1Value.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag paramAsn1Tag, InputStream in) {
        try {
            ASN1Sequence array = parseElements(paramAsn1Tag, in);

            // Asn1Assert.assertTrue checks that exactly two elements came back before they are
            // cast and used.
            Asn1Assert.assertTrue(array.size() == 2);

            return new OtherRevRefs((PolicyOid) array.get(0), (Asn1Value) array
                    .get(1));
        } catch (Exception e) {
            // Only a DecodingException gets the OtherRevRefs() context label. Every exception is
            // rethrown, and @SneakyThrows lets checked ones escape without a throws clause.
            if (e instanceof DecodingException)
                ((DecodingException) e).addContext("OtherRevRefs()");
            throw e;
        }
    }
}
