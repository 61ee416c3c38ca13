package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;
import lombok.SneakyThrows;

import java.io.InputStream;

/**
 * Reads an object identifier, then an optional hash and optional qualifiers.
 */
final class SignaturePolicyIdDecoder2 extends AbstractPrimitiveDecoder {
    public SignaturePolicyIdDecoder2() {
        builder.addField(ASN1ObjectIdentifier.TEMPLATE);
        builder.addOptionalField(HashAlgAndValue.DECODER);
        builder.addOptionalField(SigPolicyQualifierInfos.DECODER);
    }

    @Override
    @SneakyThrows
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
        try {
            ASN1Encoder childs = (ASN1Encoder) builder.decode(tag, in);
            // Expects exactly three children, with absent optional fields at their positions
            // (presumably as null), so indexes 1 and 2 stay fixed.
            Asserts.check(childs.size() == 3);
            SignaturePolicyId oid = new SignaturePolicyId((ASN1ObjectIdentifier) childs.get(0));
            oid.setHash((HashAlgAndValue) childs.get(1));
            oid.setQualifiers((SigPolicyQualifierInfos) childs.get(2));
            return oid;
        } catch (ASN1Exception e) {
            // Adds the structure name so nested decode errors show where they failed before being
            // rethrown.
            e.addContext("SignaturePolicyId()");
            throw e;
        }
    }
}
