/*
 * Decodes a SEQUENCE of up to three optional members marked by context tags [0], [1] and [2], and
 * copies them into a new CrlOcspRef through its setters.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class CrlOcspRefParser extends BaseDecoder {

	public CrlOcspRefParser() {
		// The context tags keep the optional members apart, so a missing earlier member cannot be
		// mistaken for a later one.
		schema.addOptional(Asn1Tag.valueOf(0), SignaturePolicyBindingList.DECODER);
		schema.addOptional(Asn1Tag.valueOf(1), OcspListIDs.DECODER);
		schema.addOptional(Asn1Tag.valueOf(2), OtherRevRefs.DECODER);
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		// Indexes 0, 1 and 2 line up with tags [0], [1] and [2], and each slot is passed on as
		// read.
		ASN1Sequence seq = parseElements(tag, input);
		CrlOcspRef value = new CrlOcspRef();
		value.setCrlIds((SignaturePolicyBindingList)seq.get(0));
		value.setOcspIds((OcspListIDs)seq.get(1));
		value.setOtherRevRefs((OtherRevRefs)seq.get(2));
		return value;
	}

}
