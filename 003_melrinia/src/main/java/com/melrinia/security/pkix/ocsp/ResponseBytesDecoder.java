/*
 * Decodes a two-element sequence, an object identifier followed by an octet string, into a
 * ResponseBytes. The schema order set in the constructor fixes indices 0 and 1, which decode reads
 * back.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class ResponseBytesDecoder extends BaseDecoder {

	public ResponseBytesDecoder() {
		schema.add(PolicyOid.DECODER);
		schema.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream is) {
		ASN1Sequence seq = parseElements(tag, is);

		PolicyOid responseType = (PolicyOid) seq.get(0);
		OctetStringValue response = (OctetStringValue) seq.get(1);

		return new ResponseBytes(responseType, response);
	}

}
