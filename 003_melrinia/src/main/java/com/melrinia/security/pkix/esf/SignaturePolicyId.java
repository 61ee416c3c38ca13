/*
 * Models a signature policy identifier: a required policy OID, an optional ESSCertIDv2 held as the
 * policy hash, and optional qualifiers. The OID is checked with PKIXUtils.verifyNotNull in the
 * constructor and in its setter. The two optional parts start null, and their setters take any
 * value. encode writes the three as one ASN.1 SEQUENCE in that order, and decode runs bytes
 * through DECODER.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
* SignaturePolicyId ASN.1 object
*/
public class SignaturePolicyId extends PrimitiveBase {
    private PolicyOid sigPolicyIdentifier;
    private ESSCertIDv2 sigPolicyHash;
    private SigPolicyQualifierInfos policyQualifiers;

    public static final Decoder2 DECODER = new SignaturePolicyIdParser();

    /**
    * Constructor for new object with the given policy identifier
    *
    * @param sigPolicyIdentifier Policy identifier
    */
    public SignaturePolicyId(PolicyOid sigPolicyIdentifier) {
        super(SignaturePolicyId.class);
        // Checked before assignment, so the identifier field is never set from an argument that
        // fails the check.
        PKIXUtils.verifyNotNull(sigPolicyIdentifier);
        this.sigPolicyIdentifier = sigPolicyIdentifier;
    }

    public PolicyOid getSigPolicyIdentifier() {
        return sigPolicyIdentifier;
    }

    public void setSigPolicyIdentifier(PolicyOid sigPolicyIdentifier) {
        PKIXUtils.verifyNotNull(sigPolicyIdentifier);
        this.sigPolicyIdentifier = sigPolicyIdentifier;
    }

    public ESSCertIDv2 getSigPolicyHash() {
        return sigPolicyHash;
    }

    public void setSigPolicyHash(ESSCertIDv2 sigPolicyHash) {
        // If this part is never set, it reaches addOptional as null during encoding.
        this.sigPolicyHash = sigPolicyHash;
    }

    public SigPolicyQualifierInfos getPolicyQualifiers() {
        return policyQualifiers;
    }

    public void setPolicyQualifiers(SigPolicyQualifierInfos policyQualifiers) {
        this.policyQualifiers = policyQualifiers;
    }

    /**
    * Decodes serialized SignaturePolicyId object from array of bytes
    */
    public static SignaturePolicyId decode(byte[] data) throws PKIXException {
        try {
            // Decoding errors are rethrown as PKIXException with INCORRECT_DECODING_ASN1, keeping
            // the original as cause.
            return (SignaturePolicyId) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
    * Data part of SignaturePolicyId ASN.1 object.
    */
    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {

        ASN1Sequence data = new ASN1Sequence();

        data.add(sigPolicyIdentifier);
        // The optional parts are added without context tags, unlike in CrlOcspRef, and follow the
        // identifier in a fixed order.
        data.addOptional(sigPolicyHash);
        data.addOptional(policyQualifiers);

        data.encode(tag, os);
    }
}
