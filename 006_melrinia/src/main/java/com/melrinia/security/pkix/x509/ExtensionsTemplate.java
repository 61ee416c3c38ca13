package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.InputStream;

final class ExtensionsTemplate extends AbstractWrappedDecoder {

	public ExtensionsTemplate() {
		super(Extension.DECODER);
	}

	@Override
	public final ASN1Parameters decode(ASN1Tag tag, InputStream stream) {
		return new Extensions((ASN1Encoder) delegate.decode(tag, stream));
	}

}
