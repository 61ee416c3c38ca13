/*
 * Decoder that reads an object identifier followed by any ASN.1 value, and builds a
 * SigningCertificateRef from the pair.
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

final class SignaturePolicyQualifierInfoDecoder extends BaseDecoder {
    public SignaturePolicyQualifierInfoDecoder() {
        // The identifier is read first, then the value. The schema order must match the element
        // order.
        schema.add(PolicyOid.DECODER);
        schema.add(Asn1Value.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag paramAsn1Tag, InputStream in) {
        try {
            ASN1Sequence array = parseElements(paramAsn1Tag, in);

            // Exactly two elements must be present before the identifier is cast and both are
            // passed to SigningCertificateRef.
            Asn1Assert.assertTrue(array.size() == 2);

            return new SigningCertificateRef((PolicyOid) array.get(0),
                    array.get(1));
        } catch (Exception decodingException) {
            // A DecodingException gets the SignaturePolicyQualifierInfo() context label before it
            // is rethrown. Other exceptions pass through unchanged, and @SneakyThrows lets checked
            // ones escape without a throws clause.
            if (decodingException instanceof DecodingException)
                ((DecodingException) decodingException).addContext("SignaturePolicyQualifierInfo()");
            throw decodingException;
        }
    }
}
