/*
 * Rebuilds a TbsRequest from a four-element sequence whose schema mirrors TbsRequest.encode: a
 * tag-0 version with a v1 default, an optional tag-1 name, a Requests list and optional tag-2
 * extensions. decode unwraps each tagged element and passes the values to the TbsRequest
 * constructor, then sets the extensions separately.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

final class TbsRequestDecoder extends BaseDecoder {

	public TbsRequestDecoder() {
		// decode reads index 0 without a null check, so it relies on this tagged v1 default
		// standing in when the version element is absent.
		TaggedValue defaultVersion = new TaggedValue(Asn1Tag.valueOf(0L), Version.v1.toAsn1Integer());
		schema.add(TaggedValue.template(Asn1Tag.valueOf(0L), AsnInteger.DECODER), defaultVersion);
		schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(1L), GeneralName.DECODER));
		schema.add(Requests.TEMPLATE);
		schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(2L), Extensions.TEMPLATE));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException {
		ASN1Sequence seq = parseElements(tag, is);

		TaggedValue versionWrapper = (TaggedValue) seq.get(0);
		Version version = Version.fromAsn1Integer((AsnInteger) versionWrapper.getValue());

		TaggedValue reqNameWrapper = (TaggedValue) seq.get(1);
		// The optional wrappers at indices 1 and 3 are null-checked before unwrapping, and a null
		// name or extension set passes through to TbsRequest as null.
		GeneralName reqName = (reqNameWrapper == null) ? null : (GeneralName) reqNameWrapper.getValue();
		Requests requests = (Requests) seq.get(2);

		TaggedValue extsWrapper = (TaggedValue) seq.get(3);

		TbsRequest obj = new TbsRequest(version, reqName, requests);
		obj.setExts((extsWrapper == null) ? null : (Extensions) extsWrapper.getValue());

		return obj;
	}

}
