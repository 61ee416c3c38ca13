/*
 * Decodes the response data of an OCSP response into a ResponseData2. It reads version, responder
 * ID, production time, status list and optional extensions, in that order, from one sequence.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

/** Decodes the response data sequence of an OCSP response. */
final class TBSCertificate extends AbstractPrimitiveDecoder {

	public TBSCertificate() {
		super();
		// A v1 version under context tag 0 is passed as the default for the version field, and
		// decode casts element 0 without a null check.
		TaggedObject2 wrappedVersion = new TaggedObject2(Asn1Tag.valueOf(0L), Version.v1.toAsn1Integer());
		builder.add(TaggedObject2.createTemplate(Asn1Tag.valueOf(0L), AsnInteger.DECODER), wrappedVersion);
		builder.add(ResponderID.DECODER);
		builder.add(DateValue.DECODER);
		builder.add(GoodStatus.DECODER);
		// Extensions sit under context tag 1 and are optional, so element 4 may be null, and
		// decode checks for that before unwrapping.
		builder.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(1L), Extensions.TEMPLATE));
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream in) throws DecodingException {
		ASN1Sequence seq = decodeSequence(tag, in);
		TaggedObject2 wrappedVersion = (TaggedObject2) seq.get(0);
		Version version = Version.fromAsn1Integer((AsnInteger) wrappedVersion.getValue());
		ResponderID responderId = (ResponderID) seq.get(1);
		DateValue producedAt = (DateValue) seq.get(2);
		GoodStatus responses = (GoodStatus) seq.get(3);
		TaggedObject2 wrappedExtensions = (TaggedObject2) seq.get(4);
		ResponseData2 result = new ResponseData2(version, responderId, producedAt, responses);
		result.setResponseExtensions(
				wrappedExtensions == null ? null : (Extensions) wrappedExtensions.getValue());
		return result;
	}



}
