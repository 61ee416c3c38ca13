/*
 * Decodes the status block for one certificate into a SingleResponse. The certificate identifier,
 * the status and thisUpdate are required, while nextUpdate under tag [0] and extensions under [1]
 * are optional.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

/**
 * Декодер блока ответа с информацией об одном конкретном сертификате.
 */
final class SingleResponseDecoder extends AbstractPrimitiveDecoder {
	
	public SingleResponseDecoder() {
		this.builder.add(CertId.DECODER); // ожидается CertID
		this.builder.add(CertStatus.TEMPLATE); // ожидается CertStatus
		// The three required templates take positions 0 to 2 and the two optional ones follow at 3
		// and 4, and decode depends on that order.
		this.builder.add(DateValue.DECODER); // ожидается thisUpdate
		
		// Необязательные поля
		this.builder.addOptional(TaggedObject2.template // nextUpdate с тэгом [0]
				(Asn1Tag.valueOf(0L), DateValue.DECODER));
		this.builder.addOptional(TaggedObject2.template // расширения с тэгом [1]
				(Asn1Tag.valueOf(1L), Extensions.TEMPLATE));
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag asn1Tag, InputStream stream) {
		final ASN1Sequence encoder = this.decodeSequence(asn1Tag, stream); // декодирование последовательности
		final CertId certId = (CertId) encoder.get(0);
		final CertStatus certStatus = (CertStatus) encoder.get(1);
		final DateValue thisUpdate = (DateValue) encoder.get(2);
		
		final TaggedObject2 nextUpdateTaggedForm = (TaggedObject2) encoder.get(3);
		final TaggedObject2 extensionTaggedForm = (TaggedObject2) encoder.get(4);
		
		// Each optional slot is null when its tagged element is missing, so nextUpdate and the
		// extensions stay null instead of being unwrapped.
		final DateValue nextUpdate = nextUpdateTaggedForm == null ? null // поле с тэгом [0]
				: (DateValue) nextUpdateTaggedForm.getObject();
		final Extensions extensions = extensionTaggedForm == null ? null
				: (Extensions) extensionTaggedForm.getObject(); // поле с тэгом [1]
		
		// Only the three required values go through the constructor. The optional ones are set
		// afterwards and get null when absent.
		final SingleResponse sResponse = new SingleResponse(certId, certStatus, thisUpdate);
		sResponse.setNextUpdate(nextUpdate);
		sResponse.setExtensions(extensions);
		return sResponse;
	}
}
