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
 * Decodes an identifier plus an arbitrary value into a SignaturePolicyHash.
 */
final class OtherRevRefsDecoder extends AbstractPrimitiveDecoder {
    public OtherRevRefsDecoder() {
        builder.addField(ASN1ObjectIdentifier.TEMPLATE);
        builder.addField(AnyValue.DECODER);
    }

    @Override
    @SneakyThrows
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
        try {
            ASN1Encoder childs = decodeSequence(tag, in);
            // Exactly two children are required; a mismatch fails the assert instead of producing
            // a partial object.
            Asserts.check(childs.size() == 2);
            return new SignaturePolicyHash((ASN1ObjectIdentifier) childs.get(0),
                    (AnyValue) childs.get(1));
        } catch (ASN1Exception e) {
            // The context label is added before rethrowing, and SneakyThrows lets the checked
            // exception pass through the signature.
            e.addContext("OtherRevRefs()");
            throw e;
        }
    }
}
