package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Template;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for decoders that fill the shared template in their constructor and then turn the decoded
 * sequence into a typed value.
 */
public abstract class AbstractPrimitiveDecoder implements ASN1Decoder {

	/**
	 * Subclasses add element decoders here in wire order. Each decode() reads results back by
	 * position in that same order.
	 */
	protected final Asn1Template builder = new Asn1Template();

	protected AbstractPrimitiveDecoder() {
		super();
	}

	/**
	 * @return the builder
	 */
	public Asn1Template getBuilder() {
		return builder;
	}

	@Override
	public boolean supports(ASN1Tag tag) {
		// Only the TaggedPrimitive tag is accepted, so every subclass recognises the same outer
		// tag.
		return TaggedPrimitive.TAG.equals(tag);
	}

	@Override
	public ASN1Parameters decode(InputStream input) throws ASN1Exception,
			IOException {
		// With no explicit tag, input is decoded as if it carried TaggedPrimitive.TAG.
		return decode(TaggedPrimitive.TAG, input);
	}

	@Override
	public abstract ASN1Parameters decode(ASN1Tag tag, InputStream input)
			throws ASN1Exception, IOException;

	protected ASN1Encoder decodeSequence(ASN1Tag tag, InputStream input) {
		// The cast assumes the template always yields an ASN1Encoder holding one entry per
		// registered element.
		return (ASN1Encoder) builder.decode(tag, input);
	}
}
