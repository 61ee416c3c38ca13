package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1SetOf;
import com.melrinia.security.pkix.primitive.ElementList;

/**
 * Element list whose element type is fixed by passing its own class to the superclass; shared
 * decoder is exposed as a static field.
 */
public class CertificateLists extends ElementList {
	public static final ASN1Decoder decoder = new ContentInfoDecoder2();
	
	public CertificateLists() {
		super(CertificateLists.class);
	}
	
	/**
	 * Package-private so only decoders in this package can wrap an already parsed set.
	 */
	CertificateLists(ASN1SetOf set) {
		super(set, CertificateLists.class);
	}
	
	@Override
	public String toString() {
		return "CertificateLists [set=" + elements + "]";
	}
	
}
