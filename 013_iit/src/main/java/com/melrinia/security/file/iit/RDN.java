package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one RelativeDistinguishedName as a SET of attribute values.
 */
public class RDN extends AbstractSet {
	/**
	 * <pre>
	 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AVA
	 * </pre>
	 */
	public static final TypeReader DECODER = new RDNDecoder();

	RDN(final AttributeValues avas) {
		super(avas, RDN.class);
	}

	@Override
	public String toString() {
		return "RDN [avas=" + attributes + "]";
	}

	static final class RDNDecoder extends AbstractSetDecoder {

		public RDNDecoder() {
			super(SetType.SET);
		}

		@Override
		public final Encodable decode(final TypeTag taggingTag, final InputStream input) throws IOException {
			final AttributeValues avas = (AttributeValues) decoder.decodeWithTag(taggingTag, input);
			// An empty set is rejected with DecodingException, as SIZE (1..MAX) requires.
			if (avas.size() <= 0) {
				throw new DecodingException("RDN must have at least 1 element.");
			}
			return new RDN(avas);
		}
	}
}
