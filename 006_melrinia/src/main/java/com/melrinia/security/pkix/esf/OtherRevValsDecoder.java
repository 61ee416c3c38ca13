package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.AnyValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;
import lombok.SneakyThrows;

import java.io.InputStream;

/**
 * Same layout as OtherRevRefsDecoder, but it builds a SignaturePolicyQualifierInfo.
 */
final class OtherRevValsDecoder extends AbstractPrimitiveDecoder {
    public OtherRevValsDecoder() {
        builder.addField(ASN1ObjectIdentifier.TEMPLATE);
        builder.addField(AnyValue.DECODER);
    }

    @Override
    @SneakyThrows
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
        try {
            ASN1Encoder childs = decodeSequence(tag, in);
            // Exactly two children are expected; the casts below assume the identifier comes first
            // and the value second.
            Asserts.check(childs.size() == 2);
            return new SignaturePolicyQualifierInfo((ASN1ObjectIdentifier) childs.get(0),
                    (AnyValue) childs.get(1));
        } catch (ASN1Exception e) {
            // This label identifies the failing structure in nested decode error messages.
            e.addContext("OtherRevVals()");
            throw e;
        }
    }
}
