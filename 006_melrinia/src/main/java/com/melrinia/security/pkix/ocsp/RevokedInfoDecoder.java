/*
 * Decodes a revocation record, made of a required time and an optional reason under tag [0], and
 * returns it as a RevokedInfo.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.InputStream;

final class RevokedInfoDecoder extends AbstractPrimitiveDecoder {
	/**
	 * Конструктор декодера блока информации о запрошенном сертификате, который был отозван.
	 */
	public RevokedInfoDecoder() {
		// The order of registration fixes the positions decode reads: 0 is the time and 1 is the
		// tagged reason.
		this.builder.add(DateValue.DECODER); // время отзыва
		this.builder.addOptional(TaggedObject2.createTemplate // причина отзыва с тэгом [0]
				(Asn1Tag.valueOf(0L), ASN1Enumerated.DECODER));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag asn1Tag, InputStream stream) {
		final ASN1Sequence sequence = this.decodeSequence(asn1Tag, stream);
		final DateValue revocDate = (DateValue) sequence.get
				(0);
		final TaggedObject2 reasonTaggedForm = (TaggedObject2) sequence.get(1);
		final RevokedInfo revokedInfo = new RevokedInfo(revocDate);
		// When the [0] element is absent its slot is null, so the reason is set to null. Otherwise
		// the enumerated value is mapped through CRLReasonKey.
		revokedInfo.setReason(reasonTaggedForm == null ? null : CRLReasonKey.fromASN1Enumerated // причина
				((ASN1Enumerated) reasonTaggedForm.getValue()));
		return revokedInfo;
	}
}
