/*
 * Pairs a policy object identifier with a qualifier of any ASN.1 type and converts the pair to and
 * from BER as a two-element sequence, OID first.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyQualifierInfo extends PrimitiveBase {
	
	private PolicyOid sigPolicyOid;
    private Asn1Value qualifier;
    
    /**
     * Decoding for this type goes through the OtherRevValsDecoder instance held here.
     */
    public static final Decoder2 DECODER = new OtherRevValsDecoder();
    
    /**
     * Both values are required and checked for null here with PKIXUtils.verifyNotNull; the setters
     * below make no such check.
     */
    public SignaturePolicyQualifierInfo(PolicyOid sigPolicyOid, Asn1Value qualifier) {
    	super(SignaturePolicyQualifierInfo.class);
	    PKIXUtils.verifyNotNull(sigPolicyOid, qualifier);
	    this.sigPolicyOid = sigPolicyOid;
	    this.qualifier = qualifier;
    }
    
    /**
     * A DecodingException from BerUtil is rethrown as a PKIXException with code
     * INCORRECT_DECODING_ASN1, keeping the cause.
     */
    public static SignaturePolicyQualifierInfo decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyQualifierInfo) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}
    
    public PolicyOid getSigPolicyOid() {
		return sigPolicyOid;
	}
    
    public void setSigPolicyOid(PolicyOid sigPolicyOid) {
		this.sigPolicyOid = sigPolicyOid;
	}
    
    public Asn1Value getQualifier() {
		return qualifier;
	}

	public void setQualifier(Asn1Value qualifier) {
		this.qualifier = qualifier;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		// Both parts go in with add, as neither is optional; swapping them changes the encoding.
		enc.add(sigPolicyOid);
	    enc.add(qualifier);
		enc.encode(tag, out);
	}

}
