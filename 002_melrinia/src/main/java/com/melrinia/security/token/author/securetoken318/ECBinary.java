package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Elliptic curve parameters over a binary field.
 * 
 */
public class ECBinary extends AbstractAsn1Object {

	/**
	 * Неясно, для чего нужен параметр версии
	 */
	private final IntegerValue version;
	private final BinaryField f;
	/**
	 * First elliptic curve parameter
	 */
	private final IntegerValue a;
	/**
	 * Second elliptic curve parameter
	 */
	private final OctetString b;
	/**
	 * The order of base point BasePoint
	 */
	private final IntegerValue n;
	/**
	 * Base point
	 */
	private final OctetString bp;

	/**
	 * Parser for this AbstractAsn1Object
	 */
	public static final Codec FACTORY = new ECBinaryBuilder();

	/**
	 * Create ECBinary object from input parameters
	 * 
	 * @param f binary field
	 * @param a a
	 * @param b b
	 * @param n n
	 * @param bp bp
	 */
	public ECBinary(BinaryField f, IntegerValue a, OctetString b,
			IntegerValue n, OctetString bp) {
		// The public constructor never sets a version.
		this(null, f, a, b, n, bp);
	}

	/**
	 * Create ECBinary object from version and params.
	 * 
	 * @param version version
	 * @param f binary field
	 * @param a a
	 * @param b b
	 * @param n n
	 * @param bp bp
	 */
	private ECBinary(IntegerValue version, BinaryField f, IntegerValue a,
			OctetString b, IntegerValue n, OctetString bp) {
		super(ECBinary.class);

		log(new StringBuilder().append("version = ").append(version)
				.append(", ").append("f = ").append(f).append(", ")
				.append("a = ").append(a).append(", ").append("b = ")
				.append(b).append(", ").append("n = ").append(n).append(", ")
				.append("bp = ").append(bp).toString());
		Base64Util.requireAllNonNull(f, a, b, n, bp);
		// The stored version is always 0, so encode never writes the tagged version field.
		this.version = new IntegerValue(0L);
		this.f = f;
		this.a = a;
		this.b = b;
		this.n = n;
		this.bp = bp;
	}

	@Override
	public final void encode(Tag tag, OutputStream stream) throws IOException {
		DerSequence sequence = new DerSequence();
		// A version of 0 is the default and is left out of the DER encoding. Only non-zero values
		// are written, as [0] tagged.
		if (version != null && version.intValue() != 0) {
			sequence.add(new TaggedWrapper(Tag.forNumber(0L), version));
		}
		// Order matters: f, a, b, n, bp, matching ECBinaryBuilder after the optional version.
		sequence.add(f);
		sequence.add(a);
		sequence.add(b);
		sequence.add(n);
		sequence.add(bp);
		sequence.encode(tag, stream);
	}

	@Override
	public String toString() {
		return "ECBinary [version=" + version + ", f=" + f + ", a=" + a
				+ ", b=" + b + ", n=" + n + ", bp=" + bp + "]";
	}

	/**
	 * Builder for this AbstractAsn1Object
	 */
	static final class ECBinaryBuilder extends AbstractAsn1ObjectBuilder {

		/** Builds the parser */
		public ECBinaryBuilder() {
			// for version
			TaggedWrapper explicitTagged = new TaggedWrapper(
					Tag.forNumber(0L), new IntegerValue(0L));
			// The version slot is optional and [0] tagged. explicitTagged supplies the value 0
			// when the slot is absent.
			builder.addTagged(
					TaggedWrapper.wrapTagged(Tag.forNumber(0L),
							IntegerValue.PARSER), explicitTagged);
			builder.add(BinaryField.FACTORY);
			builder.add(IntegerValue.PARSER);
			builder.add(OctetString.factory);
			builder.add(IntegerValue.PARSER);
			builder.add(OctetString.factory);
		}

	}
}
