package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Any;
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

public class SignaturePolicyHash extends TaggedPrimitive {

	private ASN1ObjectIdentifier sigPolicyOid;
	private ASN1Any digest;
	
	public static final ASN1Decoder DECODER = new OtherRevRefsDecoder();
	
	public SignaturePolicyHash(ASN1ObjectIdentifier sigPolicyOid, ASN1Any digest) {
		super(SignaturePolicyHash.class);
	    // Both parts are required at construction; the setters do not repeat this check.
	    PKIXUtils.verifyNotNull(sigPolicyOid, digest);
	    this.sigPolicyOid = sigPolicyOid;
	    this.digest = digest;
	}
	
	public ASN1ObjectIdentifier getSigPolicyOid() {
		return sigPolicyOid;
	}

	public void setSigPolicyOid(ASN1ObjectIdentifier sigPolicyOid) {
		this.sigPolicyOid = sigPolicyOid;
	}

	public ASN1Any getDigest() {
		return digest;
	}

	public void setDigest(ASN1Any digest) {
		this.digest = digest;
	}
	
	public static SignaturePolicyHash decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyHash) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (ASN1Exception ex) {
			throw new PKIXException(2, ex);
		}
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream str) throws IOException {
		ASN1Encoder enc = new ASN1Encoder();
		// The OID must come before the digest; decoding reads the fields by position.
		enc.add(sigPolicyOid);
	    enc.add(digest);
	    enc.encode(tag, str);
	}
	
}
