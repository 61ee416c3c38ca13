/*
 * Models a policy made of three parts, each stored under its own context tag, and converts it to
 * and from BER. SignaturePolicyReader decodes the tagged elements 0, 1 and 2 into the three fields
 * through the setters. encode writes them back with the same tags, so the two classes must change
 * together.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SignaturePolicy, which looks like:
 * SignaturePolicy ::= SEQUENCE{
 *  signaturePolicyQualifiers    [0] SignaturePolicyQualifiers,
 *  sigPolicyHashInfo            [1] EssCertIdList,
 *  sigPolicyHash                [2] SignaturePolicyHash
 * }
 *
 */
public class SignaturePolicy extends PrimitiveBase {

	/**
	 * None of the three fields is checked for null; they start null and stay so until set.
	 */
	private SignaturePolicyQualifiers signaturePolicyQualifiers;
	private EssCertIdList sigPolicyHashInfo;
	private SignaturePolicyHash sigPolicyHash;
	
	/**
	 * Shared by decode below and also used as the delegate of EsfWrapperDecoder.
	 */
	public static final Decoder2 DECODER = new SignaturePolicyReader();
	
	public SignaturePolicy() {
		super(SignaturePolicy.class);
	}
	
	/**
	 * A DecodingException is rethrown as a PKIXException with code INCORRECT_DECODING_ASN1,
	 * keeping the cause.
	 */
	public static SignaturePolicy decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicy) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	public SignaturePolicyQualifiers getSignaturePolicyQualifiers() {
		return signaturePolicyQualifiers;
	}

	public void setSignaturePolicyQualifiers(SignaturePolicyQualifiers signaturePolicyQualifiers) {
		this.signaturePolicyQualifiers = signaturePolicyQualifiers;
	}

	public EssCertIdList getSigPolicyHashInfo() {
		return sigPolicyHashInfo;
	}

	public void setSigPolicyHashInfo(EssCertIdList sigPolicyHashInfo) {
		this.sigPolicyHashInfo = sigPolicyHashInfo;
	}

	public void setSigPolicyHash(SignaturePolicyHash policyHash) {
		this.sigPolicyHash = policyHash;
	}
	
	public SignaturePolicyHash getSigPolicyHash() {
		return sigPolicyHash;
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		// The tags and their order must match SignaturePolicyReader, which reads the values back
		// by these same numbers.
		enc.addTagged(Asn1Tag.valueOf(0L), signaturePolicyQualifiers);
	    enc.addTagged(Asn1Tag.valueOf(1L), sigPolicyHashInfo);		
	    enc.addTagged(Asn1Tag.valueOf(2L), sigPolicyHash);
	    // The caller's tag is applied to the whole sequence, not to its elements.
	    enc.encode(tag, out);
	}
	
}
