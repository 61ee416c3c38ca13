/*
 * Wraps one alternative of a policy-identifier CHOICE together with a Type saying which
 * alternative it is. Encoding and tagging handle only the SIGNATURE_POLICY_ID case: getTag asserts
 * that type and reports SignaturePolicyId.TAG, and encode writes the wrapped value with its own
 * tagging.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1DecoderUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.WrappedPrimitive;
import com.melrinia.util.Asn1Assert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CHOICE {
 *   signaturePolicyId   SignaturePolicyId,
 *   signaturePolicyImplied   SignaturePolicyImplied 
 *  } 
 * 
 */
public class SignaturePolicyIdentifier extends WrappedPrimitive {

	public static enum Type {
		SIGNATURE_POLICY_ID,
		SINGATURE_POLICY_IMPLIED
	}
	
	/**
	 * Fixed at construction; of always sets SIGNATURE_POLICY_ID.
	 */
	private final Type type;
	
	public static final Decoder2 DECODER = new SignaturePolicyIdDecoder();
	
	public SignaturePolicyIdentifier(Type type, TaggedEncodable param) {
		super(SignaturePolicyIdentifier.class, param);
		this.type = type;
	}
	
	public static SignaturePolicyIdentifier decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyIdentifier) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(2, ex);
		}
	}
	
	/**
	 * Get the Type of decoded object.
	 * @return Type of decoded object.
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * The cast throws ClassCastException when the wrapped value is not a SignaturePolicyId.
	 */
	public SignaturePolicyId getPolicyId() {
		return (SignaturePolicyId) wrapped;
	}
	
	public static SignaturePolicyIdentifier of(SignaturePolicyId id) {
		return new SignaturePolicyIdentifier(Type.SIGNATURE_POLICY_ID, id);
	}
	
	@Override
	public Asn1Tag getTag() {
		Asn1Assert.assertTrue(type == Type.SIGNATURE_POLICY_ID);
		return SignaturePolicyId.TAG;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream str) throws IOException {	
		// The tag argument is not used, because a CHOICE has no tag of its own; the wrapped value
		// is written through its one-argument encode instead.
		wrapped.encode(str);
	}
}
