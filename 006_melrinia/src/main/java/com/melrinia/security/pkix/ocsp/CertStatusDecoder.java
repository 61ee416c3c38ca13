/*
 * Decodes a CertStatus by registering one alternative per CSType, keyed by that type's tag, and
 * then rebuilding the status from whichever alternative matched.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.asn1.Asn1Choice;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

/** Decodes the CertStatus choice. */
final class CertStatusDecoder extends SequenceBasedParser {

	public CertStatusDecoder() {
		super();
		// register an alternative for every status type
		for (final CSType item : CSType.copyValues()) {
			template.add(item.getTag(), item.getDecoder());
		}
	}

	@Override
	public final TaggedEncodable decode(final InputStream in) throws DecodingException, IOException {
		Asn1Choice parsed = (Asn1Choice) template.decode(in);
		CSType type = CSType.fromTag(parsed.getTag());
		// Only REVOKED carries a value. The NULL decoded for any other type is dropped, which also
		// meets the CertStatus constructor check.
		RevokedInfo value = type == CSType.REVOKED ? (RevokedInfo) parsed.getValue() : null;
		return new CertStatus(type, value);
	}

}
