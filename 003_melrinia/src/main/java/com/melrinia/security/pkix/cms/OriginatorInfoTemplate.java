/*
 * Decodes a SEQUENCE made of an ESSCertIDv2Sequence followed by an optional PolicyInformations
 * into a SigningCertificateV2.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.PolicyInformations;

import java.io.InputStream;

final class OriginatorInfoTemplate extends BaseDecoder{
	public OriginatorInfoTemplate(){
		schema.add(ESSCertIDv2Sequence.TEMPLATE);
		schema.addOptional(PolicyInformations.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag context,InputStream speech){
		ASN1Sequence value=parseElements(context,speech);
		SigningCertificateV2 info=
			new SigningCertificateV2((ESSCertIDv2Sequence)value.get(0));
		// Position 1 holds null when the optional element is absent, and that null is passed to
		// setSigningCert unchanged.
		info.setSigningCert((PolicyInformations)value.get(1));
		return info;
	}
}
