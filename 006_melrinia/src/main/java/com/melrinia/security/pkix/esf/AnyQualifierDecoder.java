package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class AnyQualifierDecoder extends AbstractWrappedDecoder {
	
	public AnyQualifierDecoder() {	
		super(SigPolicyQualifier.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream str) {
	    // The delegate's sequence result is wrapped whole as a list of qualifier infos.
	    ASN1Encoder seq = (ASN1Encoder) delegate.decode(tag, str);
	    return new SigPolicyQualifierInfos(seq);
	}

}
