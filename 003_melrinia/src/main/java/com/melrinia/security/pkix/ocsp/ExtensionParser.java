/*
 * Decodes a two-element sequence of an object identifier and an octet string, and returns them
 * together as a ResponseBytes.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;


import java.io.InputStream;

final class ExtensionParser extends BaseDecoder {
	public ExtensionParser() {
		schema.add(PolicyOid.DECODER);
		schema.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence p = parseElements(tag, input);
		PolicyOid oid = (PolicyOid)p.get(0);
		// The octet string is handed on whole; its content is not parsed here.
		OctetStringValue response = (OctetStringValue)p.get(1);
		
		return new ResponseBytes(oid, response);
	}
}
