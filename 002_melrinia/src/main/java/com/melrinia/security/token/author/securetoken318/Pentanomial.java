package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pentanomial class.
 * 
 */
public class Pentanomial extends AbstractAsn1Object {

	private final IntegerValue k;
	private final IntegerValue j;
	private final IntegerValue l;
	
	/**
	 * Parser for Pentanomial AbstractAsn1Object.
	 */
	public static final Codec FACTORY = new PentanomialBuilder();

	/**
	 * Create Pentanomial object from k, j and l
	 * 
	 * @param k k
	 * @param j j
	 * @param l l
	 */
	public Pentanomial(IntegerValue k, IntegerValue j, IntegerValue l) {
		// Exponents k, j and l are stored in the order given. ParamsFactory passes m[3], m[2],
		// m[1].
		super(Pentanomial.class);
		String str = "k = " + k + ", j = " + j + ", l = " + l;
		log(str);
		Base64Util.requireAllNonNull(k, j, l);

		this.k = k;
		this.j = j;
		this.l = l;
	}

	@Override
	public final void encode(Tag tag, OutputStream stream) throws IOException {
		DerSequence sequence = new DerSequence();
		sequence.add(k);
		sequence.add(j);
		sequence.add(l);
		sequence.encode(tag != null ? tag : Pentanomial.KIND, stream);
	}

	@Override
	public String toString() {
		return "Pentanomial [k=" + k + ", j=" + j + ", l=" + l + "]";
	}
	
	/**
	 * Builder for Pentanomial.
	 */
	static final class PentanomialBuilder extends AbstractAsn1ObjectBuilder {
		
		/**
		 * Three INTEGERs, in the same order encode writes them.
		 */
		public PentanomialBuilder() {
			builder.add(IntegerValue.PARSER);
			builder.add(IntegerValue.PARSER);
			builder.add(IntegerValue.PARSER);
		}
	}

}
