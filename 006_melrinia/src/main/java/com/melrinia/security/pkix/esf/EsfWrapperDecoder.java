package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class EsfWrapperDecoder extends AbstractWrappedDecoder {
	
	public EsfWrapperDecoder() {
		// The delegate does the sequence decoding; this class only rewraps the result.
		super(SignaturePolicy.DECODER);
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream str) {
		// The cast assumes the delegate returns the raw sequence, not an already built object.
		ASN1Encoder val = (ASN1Encoder) delegate.decode(tag, str);
		return new CertIdsSequence(val);
	}

}
