package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

/** Decodes the response data sequence of an OCSP response. */
final class TBSCertificate extends AbstractPrimitiveDecoder {

	public TBSCertificate() {
		super();
		// The default version v1 is used when the explicit [0] version field is missing.
		Asn1TaggedObject wrappedVersion = new Asn1TaggedObject(ASN1Tag.contextSpecific(0L), Version.v1.toAsn1());
		// The version sits under explicit context tag [0] and holds an INTEGER.
		builder.add(Asn1TaggedObject.template(ASN1Tag.contextSpecific(0L), IntegerValue.TEMPLATE), wrappedVersion);
		builder.add(ResponderID.DECODER);
		builder.add(GeneralizedTime.TEMPLATE);
		builder.add(ResponseData.DECODER);
		// Extensions are optional under explicit tag [1]; when they are missing, element 4 is
		// null.
		builder.addOptional(Asn1TaggedObject.template(ASN1Tag.contextSpecific(1L), Extensions.TEMPLATE));
	}

	@Override
	public final ASN1Parameters decode(final ASN1Tag tag, final InputStream in) throws ASN1Exception {
		// Fields come back in the order they were registered: version, responder id, producedAt,
		// responses, extensions.
		ASN1Encoder seq = readSequence(tag, in);
		Asn1TaggedObject wrappedVersion = (Asn1TaggedObject) seq.get(0);
		Version version = Version.fromAsn1((IntegerValue) wrappedVersion.getObject());
		ResponderID byName = (ResponderID) seq.get(1);
		GeneralizedTime producedAt = (GeneralizedTime) seq.get(2);
		ResponseData responses = (ResponseData) seq.get(3);
		Asn1TaggedObject wrappedExtensions = (Asn1TaggedObject) seq.get(4);
		ResponseData2 result = new ResponseData2(version, byName, producedAt, responses);
		result.setResponseExtensions(
				wrappedExtensions == null ? null : (Extensions) wrappedExtensions.getObject());
		return result;
	}



}
