/*
 * Decodes a sequence into a TBSCertList: an optional integer version, an algorithm identifier, a
 * Name, one required and one optional Time, optional revoked entries, and optional extensions
 * under tag [0]. Required fields go to the constructor and optional ones through setters, each
 * possibly null.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.primitive.Time;

import java.io.InputStream;

final class TBSCertificateDecoder extends BaseDecoder {
	public TBSCertificateDecoder() {
		schema.addOptional(AsnInteger.DECODER);
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(Name.DECODER);
		schema.add(Time.decoder);
		schema.addOptional(Time.decoder);
		schema.addOptional(RevokedCertificates.DECODER);
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0),
				Extensions.TEMPLATE));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
			throws DecodingException {
		ASN1Sequence seq = parseElements(tag, in);

		AsnInteger ver = (AsnInteger) seq.get(0);
		// A missing version stays null instead of being converted, so Version.fromAsn1Integer only
		// sees present values.
		Version version = (ver == null) ? null : Version.fromAsn1Integer(ver);
		AlgorithmIdentifier signature = (AlgorithmIdentifier) seq.get(1);
		Name crlIssuer = (Name) seq.get(2);
		Time thisUpdate = (Time) seq.get(3);
		// Index 4 is the second, optional Time, null when the input carries only one time.
		Time nextUpdate = (Time) seq.get(4);
		RevokedCertificates revokedCertificates = (RevokedCertificates) seq
				.get(5);
		// The [0] element arrives as a tagged wrapper whose inner value is the Extensions object;
		// null means the field was absent.
		TaggedValue crlExtDecoded = (TaggedValue) seq.get(6);
		Extensions crlExtensions = crlExtDecoded == null ? null
				: ((Extensions) crlExtDecoded.getValue());

		TBSCertList instance = new TBSCertList(version, signature, crlIssuer,
				thisUpdate);
		instance.setNextUpdate(nextUpdate);
		instance.setRevokedCertificates(revokedCertificates);
		instance.setCrlExtensions(crlExtensions);

		return instance;
	}
}
