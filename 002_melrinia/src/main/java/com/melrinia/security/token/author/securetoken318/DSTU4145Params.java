package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Entity DSTU4145Params.
 * 
 */
public class DSTU4145Params extends AbstractAsn1Object {
	/**
	 * CHOICE between parameter and id identifier
	 */
	private final TaggedEncodable ecparams;
	/**
	 * Optional
	 */
	private final OctetString dke;

	static {
		// Creates a builder once at class load; the instance is not kept.
		new DSTU4145ParamsBuilder();
	}

	/**
	 * Create DSTU4145Params object from key, parameters of curve and curve
	 * identifier
	 * 
	 * @param ecparams - parameters of curve CHOISE (ECBinary, Oid)
	 * @param dke - public key (OPTIONAL)
	 */
	public DSTU4145Params(TaggedEncodable ecparams, OctetString dke) {
		super(DSTU4145Params.class);
		String str = "ecparams = " + ecparams + ", dke = " + dke;
		log(str);
		// ecparams is required. dke may be null, and addOptional then leaves it out of the
		// sequence.
		Base64Util.requireAllNonNull(ecparams);

		this.ecparams = ecparams;
		this.dke = dke;
	}

	@Override
	public final void encode(Tag tag, OutputStream stream) throws IOException {
		DerSequence sequence = new DerSequence();
		sequence.add(ecparams);
		sequence.addOptional(dke);
		sequence.encode(tag, stream);
	}

	@Override
	public String toString() {
		return "DSTU4145Params [ecparams=" + ecparams + ", dke=" + dke + "]";
	}

	/**
	 * Builder DSTU4145Params.
	 * 
	 */
	static final class DSTU4145ParamsBuilder extends
			AbstractAsn1ObjectBuilder {

		public DSTU4145ParamsBuilder() {

			TaggedEncodable.EncodableVector vector = new TaggedEncodable.EncodableVector();
			vector.addElement(ECBinary.FACTORY);
			vector.addElement(ObjectIdentifier.factory);

			// The CHOICE comes first, followed by the explicitly tagged key, the same order encode
			// writes.
			builder.add(vector);
			builder.addExplicit(OctetString.factory);
		}
	}

}
