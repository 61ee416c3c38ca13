/*
 * Represents an ASN.1 algorithm identifier, made of a required object identifier and optional
 * parameters, and encodes both as a DER sequence. The constructor rejects a null oid.
 * setParameters can be called at any time before encode. The static initializer creates a
 * Registration, which adds the object-identifier factory and the any-object parser to the
 * inherited builder.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

public class AlgorithmIdentifier extends  AbstractAsn1Object {

	private ObjectIdentifier oid;
	private Encodable parameters;

	static {
		new Registration();
	}

	public AlgorithmIdentifier(ObjectIdentifier oid) 
	{
		super(AlgorithmIdentifier.class);
		log("oid = " + oid);
		Base64Util.requireAllNonNull(oid);
		this.oid = oid;
	}

	public final void setParameters(Encodable parameters) {
		log("parameters = " + parameters);
		this.parameters = parameters;
	}

	@Override
	public final void encode(Tag tag, OutputStream out) throws IOException {
		DerSequence seq = new DerSequence();
		seq.add(oid);
		seq.addOptional(parameters);
		seq.encode(tag, out);
	}

	@Override
	public String toString() 
	{
		return "AlgorithmIdentifier [oid=" + oid + ", parameters=" + parameters + "]";
	}

	static final class Registration extends AbstractAsn1Object.AbstractAsn1ObjectBuilder {

		public Registration() {
			builder.add(ObjectIdentifier.factory);
			builder.add(AnyAsn1Object.PARSER);
		}

	}
}
