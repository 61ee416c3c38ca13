package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.ocsp.BasicOcspResponse;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

/**
 * Декодер для {@link RevocationValues}.
 */
final class RevocationValuesPrimitive extends AbstractPrimitiveDecoder {
	public RevocationValuesPrimitive() {
		// All three fields are context-tagged [0], [1] and [2], following the RevocationValues
		// ASN.1 definition.
		builder.addTagged(ASN1Tag.contextTag(0L), ASN1Encoder.sequenceOf(CertificateList.DECODER));
		builder.addTagged(ASN1Tag.contextTag(1L), ASN1Encoder.sequenceOf(BasicOcspResponse.PARSER));
		builder.addTagged(ASN1Tag.contextTag(2L), SignaturePolicyQualifierInfo.TEMPLATE);
	}

	@Override
	public final ASN1Parameters decodeValue(final ASN1Tag tag, final InputStream in)
			throws IOException {
		final ASN1Encoder sequence = decodeSequence(tag, in);

		final RevocationValues wrapper = new RevocationValues();
		// Positions 0, 1 and 2 match the tag order registered in the constructor. The setters
		// check the element types and may throw IOException.
		wrapper.setCrlVals((ASN1Encoder) sequence.get(0));
		wrapper.setOcspVals((ASN1Encoder) sequence.get(1));
		wrapper.setOtherRevVals((SignaturePolicyQualifierInfo) sequence.get(2));
		return wrapper;
	}
}
