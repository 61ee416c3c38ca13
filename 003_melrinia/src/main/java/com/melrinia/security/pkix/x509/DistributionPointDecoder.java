/*
 * Decodes a sequence of three optional, context-tagged fields into a DistributionPoint: a name
 * wrapped in a tagged object for [0], reason flags under [1], and issuer names under [2]. Any
 * exception from the DistributionPoint constructor becomes a DecodingException that carries only
 * the original message.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.TaggedValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class DistributionPointDecoder extends BaseDecoder {
	public DistributionPointDecoder() {
		schema.addOptional(TaggedObject2.createTemplate(Asn1Tag.valueOf(0),
				DistributionPointName.TEMPLATE));
		schema.addOptional(Asn1Tag.valueOf(1), ReasonFlags.DECODER);
		schema.addOptional(Asn1Tag.valueOf(2), GeneralNames.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
			throws DecodingException {
		ASN1Sequence seq = parseElements(tag, in);

		// The [0] element may be absent, in which case the name is left null.
		TaggedValue taggedName = (TaggedValue) seq.get(0);
		DistributionPointName distributionPointName = taggedName == null ? null
				: (DistributionPointName) taggedName.getValue();
		// Absent [1] or [2] elements come back as null and reach the constructor unchanged.
		ReasonFlags reasons = (ReasonFlags) seq.get(1);
		GeneralNames cRLIssuer = (GeneralNames) seq.get(2);

		try {
			return new DistributionPoint(distributionPointName, reasons,
					cRLIssuer);
		} catch (Exception e) {
			throw new DecodingException(e.getMessage());
		}
	}
}
