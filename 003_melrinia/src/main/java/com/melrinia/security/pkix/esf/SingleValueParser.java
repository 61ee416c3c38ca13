/*
 * Decodes a SEQUENCE whose single element is a SEQUENCE OF SignaturePolicyBinding, and stores that
 * inner list in a new SignaturePolicyBindingList.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class SingleValueParser extends BaseDecoder {

	public SingleValueParser() {
		schema.add(ASN1Sequence.newParser(SignaturePolicyBinding.DECODER));
	}

	@Override
	public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
		ASN1Sequence seq = parseElements(tag, input);
		SignaturePolicyBindingList list = new SignaturePolicyBindingList();
		// The inner sequence is assigned by reference to the package-visible entries field, and no
		// copy is made here.
		list.entries = (ASN1Sequence)seq.get(0);
		return list;
	}

}
