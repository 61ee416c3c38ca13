/*
 * Decodes an ASN.1 sequence into a TbsRequest. The sequence holds an optional version under tag
 * [0] that defaults to v1, an optional GeneralName under [1], the request list, and optional
 * extensions under [2]. The constructor registers one template per element. decode then reads the
 * results back by position and assembles them into a TbsRequest.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

final class ResponseDataDecoder2 extends AbstractPrimitiveDecoder {
	
	public ResponseDataDecoder2() {
		// The builder is given this v1 value as the default for the [0] element, because decode
		// reads position 0 without a null check.
		final TaggedObject2 defaultVersion = new TaggedObject2(Asn1Tag.valueOf(0L),
				Version.v1.toAsn1Integer()); // значение версии по умолчанию
		this.builder.add(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L),
				AsnInteger.DECODER), defaultVersion); // версия с тэгом [0]
		this.builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(1L),
				GeneralName.DECODER)); // необязательное имя с тэгом [1]
		// Templates are registered in wire order, and decode reads positions 0 to 3 by index, so
		// adding or reordering one here shifts every index below.
		this.builder.add(Requests.TEMPLATE); // список запросов
		this.builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(2L),
				Extensions.TEMPLATE)); // необязательные расширения с тэгом [2]
	}
	
	@Override
	public final TaggedEncodable decode(Asn1Tag asn1Tag, InputStream stream) throws DecodingException {
		final ASN1Sequence sequence = this.decodeSequence(asn1Tag, stream);
		final TaggedObject2 versionTaggedObj = (TaggedObject2) sequence.get(0);
		final Version version = Version.fromAsn1Integer((AsnInteger) versionTaggedObj.getValue());
		final TaggedObject2 responderTaggedObj = (TaggedObject2) sequence.get(1);
		// A missing optional element leaves null at its position. So the name here and the
		// extensions below are passed on as null rather than unwrapped.
		final GeneralName responderName = responderTaggedObj == null ? null :
				(GeneralName) responderTaggedObj.getValue();
		final Requests requests = (Requests) sequence.get(2);
		final TaggedObject2 extensionsTaggedObj = (TaggedObject2) sequence.get(3);
		
		final TbsRequest tbsRequest = new TbsRequest(version, responderName, requests);
		tbsRequest.setExts(extensionsTaggedObj == null ? null :
				(Extensions) extensionsTaggedObj.getValue());
		
		return tbsRequest;
	}
}
