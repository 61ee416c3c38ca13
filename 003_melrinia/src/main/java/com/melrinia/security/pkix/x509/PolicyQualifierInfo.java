/*
 * Holds a policy qualifier: an object identifier and an arbitrary ASN.1 value. It encodes as a
 * two-element sequence in that order. The static decode turns bytes back into an instance through
 * DECODER and maps decoding failures to a PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PolicyQualifierInfo extends PrimitiveBase {

    private final PolicyOid policyQualifierId;
    private final Asn1Value qualifier;

    public static final Decoder2 DECODER = new ObjectIdValueParser();

    /**
     * Generic policy qualifier
     * 
     * @param policyQualifierId
     * @param qualifier
     */
    public PolicyQualifierInfo( PolicyOid policyQualifierId, Asn1Value qualifier) {
        super( PolicyQualifierInfo.class);
        this.debug( "policyQualifierId=" + policyQualifierId + ", qualifier=" + qualifier);
        // Neither part is optional in the encoding below, which adds both unconditionally.
        PKIXUtils.verifyNotNull( policyQualifierId, qualifier);
        this.policyQualifierId = policyQualifierId;
        this.qualifier = qualifier;
    }

    /**
     * @return the policyQualifierId
     */
    public PolicyOid getPolicyQualifierId() {
        return this.policyQualifierId;
    }

    /**
     * @return the qualifier
     */
    public Asn1Value getQualifier() {
        return this.qualifier;
    }

    @Override
    public void encode( Asn1Tag asn1Tag, OutputStream os) throws IOException {
        // The field order here must match the order DECODER expects: identifier first, then
        // qualifier. The given tag is applied to the outer sequence.
        ASN1Sequence items = new ASN1Sequence();
        items.add( this.policyQualifierId);
        items.add( this.qualifier);
        items.encode( asn1Tag, os);
    }

    public static PolicyQualifierInfo decode( byte[] contents) throws PKIXException {
        try {
            return (PolicyQualifierInfo) BerUtil.decode( DECODER, contents);
        } catch( DecodingException e) {
            // Any DecodingException from BerUtil is wrapped with the INCORRECT_DECODING_ASN1 code
            // and kept as the cause.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public String toString() {
        return "PolicyQualifierInfo [policyQualifierId=" + this.policyQualifierId + ", qualifier=" + this.qualifier + "]";
    }
}
