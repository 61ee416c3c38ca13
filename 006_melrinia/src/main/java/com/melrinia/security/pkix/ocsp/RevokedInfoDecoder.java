package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.Enumerated;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;

import java.io.InputStream;

/**
 * Decodes a revocation block: a mandatory revocation time followed by an optional reason tagged
 * [0].
 */
final class RevokedInfoDecoder extends AbstractPrimitiveDecoder {
	/**
	 * Конструктор декодера блока информации о запрошенном сертификате, который был отозван.
	 */
	public RevokedInfoDecoder() {
		this.builder.add(GeneralizedTime.DECODER); // время отзыва
		this.builder.addOptional(Asn1TaggedObject.template // причина отзыва с тэгом [0]
				(ASN1Tag.contextSpecific(0L), Enumerated.DECODER));
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag asn1Tag, InputStream stream) {
		final ASN1Encoder encoder = this.decodeSequence(asn1Tag, stream);
		final GeneralizedTime revocDate = (GeneralizedTime) encoder.get
				(0);
		// Index 1 is null when the reason is absent, and the reason is then left null.
		final Asn1TaggedObject reasonTaggedForm = (Asn1TaggedObject) encoder.get(1);
		final RevokedInfo revokedInfo = new RevokedInfo(revocDate);
		revokedInfo.setReason(reasonTaggedForm == null ? null : CRLReasonKey.fromEnumerated // причина
				((Enumerated) reasonTaggedForm.getObject()));
		return revokedInfo;
	}
}
