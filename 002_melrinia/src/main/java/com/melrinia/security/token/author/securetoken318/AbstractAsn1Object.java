package com.melrinia.security.token.author.securetoken318;

/**
 * Abstract ASN.1 sequence object.
 * 
 */
public abstract class AbstractAsn1Object extends AbstractEncodable implements Encodable {

	/** 
	 * Tag
	 */
	public static final Tag KIND = DerSequence.SEQUENCE_TAG;

	/**
	 * Constructor
	 * 
	 * @param firstObj class of the object
	 */
	protected AbstractAsn1Object(Class firstObj) {
		super(firstObj);
	}

	@Override
	public final Tag getTag() {
		return KIND;
	}

	/**
	 * Base codec built on a sequence builder.
	 */
	public static abstract class AbstractAsn1ObjectBuilder implements Codec {

		protected final DerSequence.SequenceBuilder builder;

		protected AbstractAsn1ObjectBuilder() {
			builder = new DerSequence.SequenceBuilder();
		}

	}
}
