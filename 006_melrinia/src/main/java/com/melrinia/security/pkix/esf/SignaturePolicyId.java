package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1DecoderUtil;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyId extends TaggedPrimitive{

	private ASN1ObjectIdentifier sigPolicyId;
	private HashAlgAndValue hash;
	private SigPolicyQualifierInfos qualifiers;
	
	public static final ASN1Decoder DECODER = new SignaturePolicyIdSequenceDecoder();
	
	public SignaturePolicyId(ASN1ObjectIdentifier sigPolicyId) {
		super(SignaturePolicyId.class);
		// The policy OID is the only required field, and the setter enforces the same rule.
		PKIXUtils.verifyNotNull(sigPolicyId);
		this.sigPolicyId = sigPolicyId;
	}
	
	public ASN1ObjectIdentifier getSigPolicyId() {
		return sigPolicyId;
	}

	public void setSigPolicyId(ASN1ObjectIdentifier sigPolicyId) {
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
	
	public static SignaturePolicyId decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyId) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (ASN1Exception ex) {
			throw new PKIXException(2, ex);
		}
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream str) throws IOException {
		ASN1Encoder enc = new ASN1Encoder();
		// The OID is always written first; the hash and the qualifiers are left out when null.
		enc.add(sigPolicyId);
		enc.addOptional(hash);
		enc.addOptional(qualifiers);
		enc.encode(tag, str);
	}
}
