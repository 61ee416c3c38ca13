/*
 * ASN.1 SEQUENCE holding an integer m followed by a tagged choice, used as the field part of
 * ECBinary. encode writes both in that order under the given tag. FACTORY describes the same
 * layout for parsing: an integer, then an explicit choice of integer or Pentanomial.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary field object.
 * 
 */
public class BinaryField extends AbstractAsn1Object {
	private IntegerValue m;
	private TaggedEncodable choice;

	/**
	 * Parser for BinaryField.
	 */
	public static final Codec FACTORY = new BinaryFieldBuilder();

	/**
	 * Create BinaryField object from input m and choice
	 * 
	 * @param im INTEGER
	 * @param choice TaggedEncodable - trinomial or Pentanomial
	 */
	public BinaryField(IntegerValue im, TaggedEncodable choice) {
		super(BinaryField.class);
		String str = "m = " + im + ", choi\u0441e = " + choice;
		log(str);
		// Only m is checked for null; choice is stored as given.
		Base64Util.requireAllNonNull(im);
		m = im;
		this.choice = choice;
	}

	@Override
	public final void encode(Tag tag, OutputStream stream) throws IOException {
		DerSequence sequence = new DerSequence();
		sequence.add(m);
		sequence.add(choice);
		sequence.encode(tag, stream);
	}

	@Override
	public String toString() {
		return "BinaryField [m=" + m + ", choi\u0441e=" + choice + "]";
	}

	/**
	 * Binary Field builder.
	 */
	static final class BinaryFieldBuilder extends AbstractAsn1ObjectBuilder {

		public BinaryFieldBuilder() {
			builder.add(IntegerValue.PARSER);

			TaggedEncodable.EncodableVector vector = new TaggedEncodable.EncodableVector();
			vector.addElement(IntegerValue.PARSER);
			vector.addElement(Pentanomial.FACTORY);
			builder.addExplicit(vector);
		}
	}

}
