package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Расшерение BaseCodec для работы с последовательностью ASN1 элеменов.
 * 
 */
public abstract class Asn1SequenceOf extends BaseCodec {

	/**
	 * Shared by getTag and by the codec's matches and untagged parse, so all three agree on one
	 * tag.
	 */
	public static final Asn1Tag sequenceTag = Asn1Encoder.SEQUENCE;

	protected Asn1Encoder sequence;

	protected Asn1SequenceOf(Class cls) {
		super(cls);
		sequence = new Asn1Encoder();
	}

	/**
	 * Stores the given encoder itself, so later changes to it show up here.
	 */
	protected Asn1SequenceOf(Asn1Encoder seqOf, Class cls) {
		super(cls);
		sequence = seqOf;
	}

	/**
	 * Тоже что и в Asn1Encoder
	 */
	public final Asn1Value getElement(int index) {
		return sequence.getElement(index);
	}

	/**
	 * Количество элементов в последовательности
	 */
	public final int size() {
		return sequence.size();
	}

	@Override
	public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException {
		sequence.writeTo(implicitTag, os);
	}

	@Override
	public final Asn1Tag getTag() {
		return sequenceTag;
	}

	public static abstract class Asn1SequenceOfCodec implements Asn1Codec {

		protected final Asn1Encoder.SequenceTemplate innerParser;

		protected Asn1SequenceOfCodec(Asn1Codec innerParser) {
			// Each element of the sequence is parsed with the given element codec.
			this.innerParser = new Asn1Encoder.SequenceTemplate(innerParser);
		}

		@Override
		public final boolean matches(Asn1Tag tag) {
			return sequenceTag.equals(tag);
		}

		@Override
		public final Asn1Value parse(InputStream is) throws Asn1Exception, IOException {
			return parse(sequenceTag, is);
		}

		@Override
		public abstract Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException;

	}

}
