/*
 * Decodes a PKIFailureInfo from its BIT STRING encoding by handing the bytes to the BitString
 * decoder and wrapping the resulting bit set; matchesTag accepts only the universal BIT STRING
 * tag.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class PKIFailureInfoParser implements Decoder2 {

	private PKIFailureInfoParser() {
	}

	// Used by PKIFailureInfo to create the shared parser.
	PKIFailureInfoParser(byte unused) {
		this();
	}

	@Override
	public boolean matchesTag(Asn1Tag tagFromParent) {
		return PKIFailureInfo.TAG.equals(tagFromParent);
	}

	@Override
	public TaggedEncodable decode(InputStream in)
			throws DecodingException, IOException {
		// With no tag from an enclosing structure, the universal BIT STRING tag is assumed.
		return decode(PKIFailureInfo.TAG, in);
	}

	@Override
	public TaggedEncodable decode(Asn1Tag tagFromParent,
			InputStream in) throws DecodingException, IOException {
		BitString seq = (BitString) BitString.DECODER.decode(tagFromParent, in);
		return new PKIFailureInfo(seq.toBitSet());
	}

}
