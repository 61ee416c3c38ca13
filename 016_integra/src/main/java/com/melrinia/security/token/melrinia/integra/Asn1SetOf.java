/*
 * Base for types that wrap a set of same-typed ASN.1 values; it delegates encoding to the held
 * TaggedValueSet and always reports the set tag, while its nested codec base builds a set reader
 * from the element decoder, accepts only the set tag, and routes an untagged decode to the
 * subclass using that tag.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.TaggedValueSetReader;

import com.melrinia.util.TaggedValueSet;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Расшерение BaseCodec для работы с множеством ASN1 элеменов одного типа.
 * 
 */
public abstract class Asn1SetOf extends BaseCodec {

	public static final Asn1Tag setTag = TaggedValueSet.TAG;

	protected TaggedValueSet set;

	protected Asn1SetOf(TaggedValueSet setOf, Class cls) {
		super(cls);
		set = setOf;
	}

	@Override
	public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException {
		// Any implicit tag given here is passed to the set as it is, and getTag keeps reporting
		// the set tag.
		set.encode(implicitTag, os);
	}

	@Override
	public final Asn1Tag getTag() {
		return setTag;
	}

	public abstract static class Asn1SetOfCodec implements Decoder2 {

		protected final TaggedValueSetReader innerParser;

		protected Asn1SetOfCodec(Decoder2 innerParser) {
			this.innerParser = TaggedValueSet.newReader(innerParser);
		}

		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			// Only the exact set tag matches.
			return setTag.equals(tag);
		}

		@Override
		public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
			return decode(setTag, is);
		}

		@Override
		public abstract TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException;

	}

}
