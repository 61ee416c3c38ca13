/*
 * Holds a policy Name, a required policy hash and an optional integer of qualifiers, and converts
 * them to and from BER. decode hands bytes to the shared TEMPLATE and turns a DecodingException
 * into a PKIXException. encode writes the fields back as a SEQUENCE in declaration order.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TimestampMessage;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyInfo extends PrimitiveBase{
	
	/**
	 * Shared decoder used by decode(byte[]); its result is cast to SignaturePolicyInfo, so it has
	 * to produce that type.
	 */
	public static final Decoder2 TEMPLATE = new EssCertIdParser();
	
	private Name policy;
	private TimestampMessage policyHash;
	private AsnInteger policyQualifiers;
	
	/**
	 * Both arguments are checked for null, while policyQualifiers starts unset until its setter
	 * supplies a value.
	 */
	public SignaturePolicyInfo(Name policy, TimestampMessage policyHash) {
		super(SignaturePolicyInfo.class);
		PKIXUtils.verifyNotNull(policy,policyHash);
		this.policy = policy;
		this.policyHash = policyHash;
	}
	public Name getPolicy() {
		return policy;
	}
	public void setPolicy(Name policy) {
		PKIXUtils.verifyNotNull(policy);
		this.policy = policy;
	}
	public TimestampMessage getPolicyHash() {
		return policyHash;
	}
	public void setPolicyHash(TimestampMessage policyHash) {
		PKIXUtils.verifyNotNull(policyHash);
		this.policyHash = policyHash;
	}
	public AsnInteger getPolicyQualifiers() {
		return policyQualifiers;
	}
	
	/**
	 * Unlike the other two setters, this one does no null check, in line with the member that
	 * encode writes through addOptional.
	 */
	public void setPolicyQualifiers(AsnInteger policyQualifiers) {
		this.policyQualifiers = policyQualifiers;
	}
	public static SignaturePolicyInfo decode(byte []source) throws PKIXException{
		try {
			return (SignaturePolicyInfo)BerUtil.decode(TEMPLATE,source);
		} catch (DecodingException e) {
			// Only a DecodingException is converted here, and the new PKIXException carries the
			// INCORRECT_DECODING_ASN1 code along with the original exception.
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,e);
		}
		
	}
	@Override
	public void encode(Asn1Tag tag, OutputStream output) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// The order policy, hash, qualifiers fixes the element order in the SEQUENCE, which must
		// match the order the decoder reads.
		seq.add(policy);
		seq.add(policyHash);
		seq.addOptional(policyQualifiers);
		seq.encode(tag, output);
	}
	
	
	

}
