/*
 * Pairs a policy object identifier with a digest value and converts the pair to and from BER as a
 * two-element sequence, OID first.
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

public class SignaturePolicyHash extends PrimitiveBase {

	private PolicyOid sigPolicyOid;
	private Asn1Value digest;
	
	public static final Decoder2 DECODER = new SignaturePolicyHashReader();
	
	/**
	 * Both arguments must be non-null; PKIXUtils.verifyNotNull checks them here, but the setters
	 * below store whatever they are given.
	 */
	public SignaturePolicyHash(PolicyOid sigPolicyOid, Asn1Value digest) {
		super(SignaturePolicyHash.class);
	    PKIXUtils.verifyNotNull(sigPolicyOid, digest);
	    this.sigPolicyOid = sigPolicyOid;
	    this.digest = digest;
	}
	
	public PolicyOid getSigPolicyOid() {
		return sigPolicyOid;
	}

	public void setSigPolicyOid(PolicyOid sigPolicyOid) {
		this.sigPolicyOid = sigPolicyOid;
	}

	public Asn1Value getDigest() {
		return digest;
	}

	public void setDigest(Asn1Value digest) {
		this.digest = digest;
	}
	
	/**
	 * Decoding goes through SignaturePolicyHashReader via DECODER, and a DecodingException becomes
	 * a PKIXException with code INCORRECT_DECODING_ASN1.
	 */
	public static SignaturePolicyHash decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyHash) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence enc = new ASN1Sequence();
		// Both elements go in with add rather than addOptional, as neither part is optional; the
		// order is OID then digest.
		enc.add(sigPolicyOid);
	    enc.add(digest);
	    enc.encode(tag, out);
	}
	
}
