package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Расшерение BaseCodec для работы с множеством ASN1 элеменов одного типа.
 * 
 */
public abstract class Asn1SetOf extends BaseCodec {

	/**
	 * getTag, matches and the untagged parse all use this one tag.
	 */
	public static final Asn1Tag setTag = AttributeTypeAndValueSet.SET;

	protected AttributeTypeAndValueSet set;

	protected Asn1SetOf(AttributeTypeAndValueSet setOf, Class cls) {
		super(cls);
		// The given set is kept as is, not copied.
		set = setOf;
	}

	@Override
	public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException {
		set.writeTo(implicitTag, os);
	}

	@Override
	public final Asn1Tag getTag() {
		return setTag;
	}

	public abstract static class Asn1SetOfCodec implements Asn1Codec {

		protected final AttributeTypeAndValueSet.Builder innerParser;

		protected Asn1SetOfCodec(Asn1Codec innerParser) {
			// Every member of the set is parsed with the given element codec.
			this.innerParser = new AttributeTypeAndValueSet.Builder(innerParser);
		}

		@Override
		public final boolean matches(Asn1Tag tag) {
			return setTag.equals(tag);
		}

		@Override
		public final Asn1Value parse(InputStream is) throws Asn1Exception, IOException {
			return parse(setTag, is);
		}

		@Override
		public abstract Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException;

	}

}
