/*
 * Pairs a PolicyOid with any encodable value and converts the pair to and from BER as a
 * two-element SEQUENCE. Static decode runs the bytes through TEMPLATE and casts the result, and
 * encode writes signingCert and then issuerSerial.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

public class SigningCertificateRef extends PrimitiveBase{
	
	private PolicyOid signingCert;
	/**
	 * Typed only as TaggedEncodable, so any encodable value can fill the second position.
	 */
	private TaggedEncodable issuerSerial;
	public static final Decoder2 TEMPLATE = new SignaturePolicyQualifierInfoDecoder();
	
	public SigningCertificateRef(PolicyOid signingCert,
			TaggedEncodable issuerSerial) {
		super(SigningCertificateRef.class);
		// The null check covers construction only, since the setters below assign without it.
		PKIXUtils.verifyNotNull(signingCert,issuerSerial);
		this.signingCert = signingCert;
		this.issuerSerial = issuerSerial;
	}
	public static SigningCertificateRef decode(byte[] source) throws PKIXException {
		try {
			// A DecodingException becomes a PKIXException with the INCORRECT_DECODING_ASN1 code. A
			// result of another type would instead fail the cast with a ClassCastException.
			return (SigningCertificateRef)BerUtil.decode(TEMPLATE,source);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,e);
		}
	}
	public PolicyOid getSigningCert() {
		return signingCert;
	}
	public void setSigningCert(PolicyOid signingCert) {
		this.signingCert = signingCert;
	}
	public TaggedEncodable getIssuerSerial() {
		return issuerSerial;
	}
	public void setIssuerSerial(TaggedEncodable issuerSerial) {
		this.issuerSerial = issuerSerial;
	}
	@Override
	public void encode(Asn1Tag tag, OutputStream output) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// Both members go in through add rather than addOptional, so both are written in this
		// fixed order.
		seq.add(signingCert);
		seq.add(issuerSerial);
		seq.encode(tag, output);
		
	}
	
	
	
	

}
