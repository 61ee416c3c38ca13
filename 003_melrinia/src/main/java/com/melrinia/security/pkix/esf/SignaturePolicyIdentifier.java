/*
 * Wraps a policy body in a tagged choice that records which kind of policy it holds. The create
 * factory builds the SIGNATURE_POLICY_ID kind around a SignaturePolicyId. getTag and getBody both
 * work only for that kind: the first asserts the kind, and the second casts the inner value.
 * Encoding is handed entirely to the inner value.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyIdentifier extends TaggedPrimitive {
    private final Type policyType;

    public static final Decoder2 DECODER = new SignaturePolicyIdentifierParser();

    public SignaturePolicyIdentifier(Type policyType, TaggedEncodable body) {
        super(SignaturePolicyIdentifier.class, body);
        this.policyType = policyType;
    }

    public static SignaturePolicyIdentifier decode(byte[] data) throws PKIXException {
        try {
            return (SignaturePolicyIdentifier) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    public Type getType() {
        return policyType;
    }

    public SignaturePolicyId getBody() {
        return (SignaturePolicyId) inner;
    }

    public static SignaturePolicyIdentifier create(SignaturePolicyId signaturePolicy) {
        return new SignaturePolicyIdentifier(Type.SIGNATURE_POLICY_ID, signaturePolicy);
    }

    @Override
    public Asn1Tag getTag() {
        // Only the SIGNATURE_POLICY_ID kind has a tag here, so any other type fails this
        // assertion.
        Asn1Assert.assertTrue(policyType == Type.SIGNATURE_POLICY_ID);
        return SignaturePolicyId.TAG;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        // The tag argument is not passed on; the inner value writes itself through its own
        // single-argument encode.
        inner.encode(dest);
    }

    public static enum Type {
        SIGNATURE_POLICY_ID,
        SINGATURE_POLICY_IMPLIED
    }
}
