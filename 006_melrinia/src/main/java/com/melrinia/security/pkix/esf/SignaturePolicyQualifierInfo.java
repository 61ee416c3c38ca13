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

public class SignaturePolicyQualifierInfo extends TaggedPrimitive {
	
	private ASN1ObjectIdentifier sigPolicyOid;
    private ASN1Any qualifier;
    
    public static final ASN1Decoder DECODER = new OtherRevValsDecoder();
    
    public SignaturePolicyQualifierInfo(ASN1ObjectIdentifier sigPolicyOid, ASN1Any qualifier) {
    	super(SignaturePolicyQualifierInfo.class);
	    // Both values are required at construction, but the setters accept null, which would make
	    // encoding fail later.
	    PKIXUtils.verifyNotNull(sigPolicyOid, qualifier);
	    this.sigPolicyOid = sigPolicyOid;
	    this.qualifier = qualifier;
    }
    
    public static SignaturePolicyQualifierInfo decode(byte[] encoded) throws PKIXException {
		try {
			return (SignaturePolicyQualifierInfo) ASN1DecoderUtil.decode(DECODER, encoded);
		} catch (ASN1Exception ex) {
			throw new PKIXException(2, ex);
		}
	}
    
    public ASN1ObjectIdentifier getSigPolicyOid() {
		return sigPolicyOid;
	}
    
    public void setSigPolicyOid(ASN1ObjectIdentifier sigPolicyOid) {
		this.sigPolicyOid = sigPolicyOid;
	}
    
    public ASN1Any getQualifier() {
		return qualifier;
	}

	public void setQualifier(ASN1Any qualifier) {
		this.qualifier = qualifier;
	}

	@Override
	public void encode(ASN1Tag tag, OutputStream str) throws IOException {
		ASN1Encoder enc = new ASN1Encoder();
		// The order must stay OID then qualifier, since the decoder reads them by position.
		enc.add(sigPolicyOid);
	    enc.add(qualifier);
		enc.encode(tag, str);
	}

}
