/*
 * Holds an ordered list of SigningCertRefs in an internal ASN1Sequence that add appends to and
 * that size and getQualifier read. encode nests that list inside another sequence and writes it
 * under the caller's tag.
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

public class SignaturePolicyQualifiers extends PrimitiveBase {
	
	/**
	 * Package-private and created empty, so size is 0 until add is called.
	 */
	ASN1Sequence sequence = new ASN1Sequence();
	
	public static final Decoder2 DECODER = new OcspValsPrimitive();
	
	public SignaturePolicyQualifiers() {
		super(SignaturePolicyQualifiers.class);
	}
	
	public void add(SigningCertRefs signingCertRefs) {
		sequence.add(signingCertRefs);
	}
	
	/**
	 * The decoded value is cast to this list type.
	 */
	public static SignaturePolicyQualifiers decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyQualifiers) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}
	
	public int size() {
		return sequence.size();
	}
	
	/**
	 * If sequence.get throws ArrayIndexOutOfBoundsException for the index, null is returned
	 * instead of the exception.
	 */
	public SigningCertRefs getQualifier(int index) {
	    try {
	      return (SigningCertRefs) sequence.get(index);
	    } catch (ArrayIndexOutOfBoundsException aex) {
	      return null;
	    }	
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		// The internal list is added as one element of a new outer sequence.
		enc.add(sequence);
		enc.encode(tag, out);
	}

}
