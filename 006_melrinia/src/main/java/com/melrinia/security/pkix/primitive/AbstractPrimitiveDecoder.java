package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for decoders that fill the shared template in their constructor and then turn the decoded
 * sequence into a typed value.
 */
public abstract class AbstractPrimitiveDecoder implements Decoder2 {

	/**
	 * Subclasses add element decoders here in wire order. Each decode() reads results back by
	 * position in that same order.
	 */
	protected final TagTypeMap builder = new TagTypeMap();

	protected AbstractPrimitiveDecoder() {
		super();
	}

	/**
	 * @return the builder
	 */
	public TagTypeMap getBuilder() {
		return builder;
	}

	@Override
	public boolean matchesTag(Asn1Tag tag) {
		// Only the PrimitiveBase tag is accepted, so every subclass recognises the same outer
		// tag.
		return PrimitiveBase.TAG.equals(tag);
	}

	@Override
	public TaggedEncodable decode(InputStream input) throws DecodingException,
			IOException {
		// With no explicit tag, input is decoded as if it carried PrimitiveBase.TAG.
		return decode(PrimitiveBase.TAG, input);
	}

	@Override
	public abstract TaggedEncodable decode(Asn1Tag tag, InputStream input)
			throws DecodingException, IOException;

	protected ASN1Sequence decodeSequence(Asn1Tag tag, InputStream input) {
		// The cast assumes the template always yields an ASN1Sequence holding one entry per
		// registered element.
		return (ASN1Sequence) builder.decode(tag, input);
	}
}
