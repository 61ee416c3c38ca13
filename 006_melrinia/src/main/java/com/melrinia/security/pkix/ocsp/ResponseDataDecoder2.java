package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

final class ResponseDataDecoder2 extends AbstractPrimitiveDecoder {
	
	/**
	 * The version has a default of v1, so decode can always cast index 0 even when the field is
	 * absent from the input.
	 */
	public ResponseDataDecoder2() {
		final Asn1TaggedObject defaultVersion = new Asn1TaggedObject(ASN1Tag.contextSpecific(0L),
				Version.v1.toInteger()); // значение версии по умолчанию
		this.builder.add(Asn1TaggedObject.template(ASN1Tag.contextSpecific(0L),
				IntegerValue.DECODER), defaultVersion); // версия с тэгом [0]
		this.builder.addOptional(Asn1TaggedObject.template(ASN1Tag.contextSpecific(1L),
				GeneralName.TEMPLATE)); // необязательное имя с тэгом [1]
		// The field order fixes the indices used in decode: 0 version, 1 name, 2 list, 3
		// extensions.
		this.builder.add(RequestList.DECODER); // список запросов
		this.builder.addOptional(Asn1TaggedObject.template(ASN1Tag.contextSpecific(2L),
				Extensions.TEMPLATE)); // необязательные расширения с тэгом [2]
	}
	
	@Override
	public final ASN1Parameters decode(ASN1Tag asn1Tag, InputStream stream) throws ASN1Exception {
		final ASN1Encoder encoder = this.decodeSequence(asn1Tag, stream);
		final Asn1TaggedObject versionTaggedObj = (Asn1TaggedObject) encoder.get(0);
		// versionTaggedObj is not null-checked because the registered default fills it in.
		final Version version = Version.fromInteger((IntegerValue) versionTaggedObj.getObject());
		final Asn1TaggedObject responderTaggedObj = (Asn1TaggedObject) encoder.get(1);
		final GeneralName responderName = responderTaggedObj == null ? null :
				(GeneralName) responderTaggedObj.getObject();
		final RequestList requests = (RequestList) encoder.get(2);
		final Asn1TaggedObject extensionsTaggedObj = (Asn1TaggedObject) encoder.get(3);
		
		// The extensions are set after construction; absent [2] leaves them null.
		final TbsRequest tbsRequest = new TbsRequest(version, responderName, requests);
		tbsRequest.setExtensions(extensionsTaggedObj == null ? null :
				(Extensions) extensionsTaggedObj.getObject());
		
		return tbsRequest;
	}
}
