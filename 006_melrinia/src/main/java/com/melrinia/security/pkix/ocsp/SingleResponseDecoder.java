package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.InputStream;

/**
 * Декодер блока ответа с информацией об одном конкретном сертификате.
 */
final class SingleResponseDecoder extends AbstractPrimitiveDecoder {
	
	/**
	 * The order of add calls fixes the field indices read back in decode: 0 CertID, 1 status, 2
	 * thisUpdate, 3 nextUpdate, 4 extensions.
	 */
	public SingleResponseDecoder() {
		this.builder.add(CertId.DECODER); // ожидается CertID
		this.builder.add(CertStatus.TEMPLATE); // ожидается CertStatus
		this.builder.add(GeneralizedTime.DECODER); // ожидается thisUpdate
		
		// Необязательные поля
		this.builder.addOptional(Asn1TaggedObject.template // nextUpdate с тэгом [0]
				(ASN1Tag.contextSpecific(0L), GeneralizedTime.DECODER));
		this.builder.addOptional(Asn1TaggedObject.template // расширения с тэгом [1]
				(ASN1Tag.contextSpecific(1L), Extensions.TEMPLATE));
	}
	
	/**
	 * Optional fields missing from the input come back as null at their index and stay null in the
	 * result.
	 */
	@Override
	public final ASN1Parameters decode(ASN1Tag asn1Tag, InputStream stream) {
		final ASN1Encoder encoder = this.decodeSequence(asn1Tag, stream); // декодирование последовательности
		final CertId certId = (CertId) encoder.get(0);
		final CertStatus certStatus = (CertStatus) encoder.get(1);
		final GeneralizedTime thisUpdate = (GeneralizedTime) encoder.get(2);
		
		// Indices 3 and 4 keep their positions even when the optional fields are absent, so the
		// get calls do not shift.
		final Asn1TaggedObject nextUpdateTaggedForm = (Asn1TaggedObject) encoder.get(3);
		final Asn1TaggedObject extensionTaggedForm = (Asn1TaggedObject) encoder.get(4);
		
		final GeneralizedTime nextUpdate = nextUpdateTaggedForm == null ? null // поле с тэгом [0]
				: (GeneralizedTime) nextUpdateTaggedForm.getObject();
		final Extensions extensions = extensionTaggedForm == null ? null
				: (Extensions) extensionTaggedForm.getObject(); // поле с тэгом [1]
		
		// nextUpdate and extensions are set after construction because the constructor takes only
		// the mandatory fields.
		final SingleResponse sResponse = new SingleResponse(certId, certStatus, thisUpdate);
		sResponse.setNextUpdate(nextUpdate);
		sResponse.setExtensions(extensions);
		return sResponse;
	}
}
