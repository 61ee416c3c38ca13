/*
 * Base for types that wrap an ASN1Sequence of elements. Subclasses fill the protected sequence,
 * while encoding, size and element access all delegate to it. The nested codec base fixes the
 * expected tag to SEQUENCE, wraps the element decoder in a SequenceParser, and leaves the tagged
 * decode to subclasses.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Расшерение BaseCodec для работы с последовательностью ASN1 элеменов.
 * 
 */
public abstract class Asn1SequenceOf extends BaseCodec {

	public static final Asn1Tag sequenceTag = ASN1Sequence.SEQUENCE_TAG;

	/**
	 * Shared with subclasses, which add the elements; the constructor without a sequence argument
	 * starts it empty.
	 */
	protected ASN1Sequence sequence;

	protected Asn1SequenceOf(Class cls) {
		super(cls);
		sequence = new ASN1Sequence();
	}

	protected Asn1SequenceOf(ASN1Sequence seqOf, Class cls) {
		super(cls);
		sequence = seqOf;
	}

	/**
	 * Тоже что и в ASN1Sequence
	 */
	public final TaggedEncodable getElement(int index) {
		return sequence.getElement(index);
	}

	/**
	 * Количество элементов в последовательности
	 */
	public final int size() {
		return sequence.size();
	}

	@Override
	public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException {
		// The tag goes to the sequence unchanged, so getTag still reports SEQUENCE even when
		// another implicit tag is used for encoding.
		sequence.encode(implicitTag, os);
	}

	@Override
	public final Asn1Tag getTag() {
		return sequenceTag;
	}

	public static abstract class Asn1SequenceOfCodec implements Decoder2 {

		protected final SequenceParser innerParser;

		protected Asn1SequenceOfCodec(Decoder2 innerParser) {
			this.innerParser = new SequenceParser(innerParser);
		}

		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			return sequenceTag.equals(tag);
		}

		@Override
		public final TaggedEncodable decode(InputStream is) throws DecodingException, IOException {
			// An untagged decode defaults to the SEQUENCE tag and delegates to the subclass's
			// tagged decode.
			return decode(sequenceTag, is);
		}

		@Override
		public abstract TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException;

	}

}
