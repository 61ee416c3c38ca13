/*
 * Represents a policy identifier: a required PolicyOid plus an optional HashAlgAndValue and
 * optional SigPolicyQualifierInfos, encoded as a sequence in that order. Decoding runs through
 * SignaturePolicyIdSequenceDecoder. SignaturePolicyIdentifier wraps an instance as its
 * signaturePolicyId choice.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1DecoderUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyId extends TaggedPrimitive{

	private PolicyOid sigPolicyId;
	private HashAlgAndValue hash;
	private SigPolicyQualifierInfos qualifiers;
	
	public static final Decoder2 DECODER = new SignaturePolicyIdSequenceDecoder();
	
	/**
	 * The identifier is the one required part, so both this constructor and setSigPolicyId reject
	 * null through PKIXUtils.verifyNotNull; hash and qualifiers start null.
	 */
	public SignaturePolicyId(PolicyOid sigPolicyId) {
		super(SignaturePolicyId.class);
		PKIXUtils.verifyNotNull(sigPolicyId);
		this.sigPolicyId = sigPolicyId;
	}
	
	public PolicyOid getSigPolicyId() {
		return sigPolicyId;
	}

	public void setSigPolicyId(PolicyOid sigPolicyId) {
		PKIXUtils.verifyNotNull(sigPolicyId);
		this.sigPolicyId = sigPolicyId;
	}

	public HashAlgAndValue getHash() {
		return hash;
	}

	public void setHash(HashAlgAndValue hash) {
		this.hash = hash;
	}

	public SigPolicyQualifierInfos getQualifiers() {
		return qualifiers;
	}

	public void setQualifiers(SigPolicyQualifierInfos qualifiers) {
		this.qualifiers = qualifiers;
	}
	
	/**
	 * Uses ASN1DecoderUtil rather than BerUtil, and rethrows a DecodingException as a
	 * PKIXException with code 2, keeping the cause.
	 */
	public static SignaturePolicyId decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyId) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(2, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream str) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		enc.add(sigPolicyId);
		// Hash and qualifiers are optional, so they use addOptional while the identifier uses add.
		enc.addOptional(hash);
		enc.addOptional(qualifiers);
		enc.encode(tag, str);
	}
}
