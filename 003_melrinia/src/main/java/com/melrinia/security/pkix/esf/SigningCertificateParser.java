/*
 * Decodes a SEQUENCE of three optional, context-tagged members into a RevocationValues. Members
 * [0] and [1] are each a SEQUENCE OF, with elements read by CertificateList.TEMPLATE and
 * BasicOCSPResponse.DECODER, and [2] is a single OtherRevRefInfo.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class SigningCertificateParser extends BaseDecoder {

	public SigningCertificateParser() {
		schema.addOptional(Asn1Tag.valueOf(0), ASN1Sequence.newParser(CertificateList.TEMPLATE));
		schema.addOptional(Asn1Tag.valueOf(1), ASN1Sequence.newParser(BasicOCSPResponse.DECODER));
		schema.addOptional(Asn1Tag.valueOf(2), OtherRevRefInfo.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) throws IOException {
		ASN1Sequence seq = parseElements(tag, input);
		RevocationValues value = new RevocationValues();
		// The first two slots stay whole ASN1Sequence lists instead of being unwrapped, and each
		// setter takes its slot as read.
		value.setCrlVals((ASN1Sequence)seq.get(0));
		value.setOcspVals((ASN1Sequence)seq.get(1));
		value.setOtherRevVals((OtherRevRefInfo)seq.get(2));
		return value;
	}

}
