/*
 * Decodes a two-element sequence, an object identifier followed by any ASN.1 value, into an
 * OtherRevRefInfo. Lombok's SneakyThrows lets decode rethrow checked exceptions without declaring
 * them.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import lombok.SneakyThrows;

import java.io.InputStream;

final class OtherRevValsParser extends BaseDecoder {
    public OtherRevValsParser() {
        schema.add(PolicyOid.DECODER);
        schema.add(Asn1Value.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag tag, InputStream instream) {
        try {
            ASN1Sequence values = parseElements(tag, instream);
            // A parsed list of any other length is rejected before the casts below run.
            Asn1Assert.assertTrue(values.size() == 2);
            return new OtherRevRefInfo((PolicyOid) values.get(0), (Asn1Value) values.get(1));
        } catch (Exception ex) {
            // A decoding error gets an OtherRevVals() context label before it is rethrown, so the
            // failure shows which structure was being read.
            if (ex instanceof DecodingException)
                ((DecodingException) ex).addContext("OtherRevVals()");
            throw ex;
        }
    }
}
