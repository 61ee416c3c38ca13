/*
 * Decodes a sequence of a PolicyOid, an optional ESSCertIDv2 and optional SigPolicyQualifierInfos
 * into a SignaturePolicyId. The two optional parts are set through setters after construction.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;
import lombok.SneakyThrows;

import java.io.InputStream;

final class SignaturePolicyIdDecoder2 extends AbstractPrimitiveDecoder {
    public SignaturePolicyIdDecoder2() {
        builder.add(PolicyOid.DECODER);
        builder.addOptional(ESSCertIDv2.DECODER);
        builder.addOptional(SigPolicyQualifierInfos.DECODER);
    }

    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        try {
            // Unlike the other decoders here, this calls builder.decode directly rather than
            // decodeSequence.
            ASN1Sequence childs = (ASN1Sequence) builder.decode(tag, in);
            // Three entries are expected even though two fields are optional, so the builder's
            // result must hold a slot for every declared field.
            Asn1Assert.assertTrue(childs.size() == 3);
            SignaturePolicyId policyId = new SignaturePolicyId((PolicyOid) childs.get(0));
            policyId.setSigPolicyHash((ESSCertIDv2) childs.get(1));
            policyId.setPolicyQualifiers((SigPolicyQualifierInfos) childs.get(2));
            return policyId;
        } catch (Exception e) {
            if (e instanceof DecodingException) ((DecodingException) e).addContext("SignaturePolicyId()");
            throw e;
        }
    }
}
