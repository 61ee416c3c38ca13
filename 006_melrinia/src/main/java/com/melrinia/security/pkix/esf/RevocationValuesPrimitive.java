/*
 * Decoder behind RevocationValues.TEMPLATE. It reads up to three optional context-tagged elements
 * and passes them to a new RevocationValues through its setters.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.InputStream;

/**
 * Декодер для {@link RevocationValues}.
 */
final class RevocationValuesPrimitive extends AbstractPrimitiveDecoder {
	public RevocationValuesPrimitive() {
		// Tag 0 holds a SEQUENCE OF CertificateList, tag 1 a SEQUENCE OF BasicOCSPResponse and tag
		// 2 one OtherRevRefInfo. The order of these calls gives the index that decode reads.
		builder.addOptional(Asn1Tag.valueOf(0L), ASN1Sequence.newParser(CertificateList.TEMPLATE));
		builder.addOptional(Asn1Tag.valueOf(1L), ASN1Sequence.newParser(BasicOCSPResponse.DECODER));
		builder.addOptional(Asn1Tag.valueOf(2L), OtherRevRefInfo.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in)
			throws IOException {
		final ASN1Sequence sequence = decodeSequence(tag, in);

		final RevocationValues wrapper = new RevocationValues();
		// setCrlVals and setOcspVals throw IOException for a list of the wrong element type, which
		// is why decode declares IOException.
		wrapper.setCrlVals((ASN1Sequence) sequence.get(0));
		wrapper.setOcspVals((ASN1Sequence) sequence.get(1));
		wrapper.setOtherRevVals((OtherRevRefInfo) sequence.get(2));
		return wrapper;
	}
}
