package com.melrinia.security.token.melrinia.integra;

//   SubjectInfoAccess ::= AuthorityInfoAccessSyntax
//
//   AuthorityInfoAccessSyntax  ::=
//   		SEQUENCE SIZE (1..MAX) OF AccessDescription

//   AccessDescription  ::=  SEQUENCE {
//   		accessMethod          OBJECT IDENTIFIER,
//   		accessLocation        GeneralName}

public abstract class AccessInfoExtension extends Asn1Extension {

	private Asn1Encoder sequence;

	/**
	 * One shared decoding template for every subclass, a sequence of AccessDescription entries.
	 */
	private final static Asn1Encoder.SequenceTemplate template	= Asn1Encoder.sequenceOf(AccessDescription.template);

	/**
	 * Subclasses pass their own OID, and the value is decoded with the shared AccessDescription
	 * template.
	 */
	protected AccessInfoExtension(Extension ext, AlgorithmOid oid) throws Asn1Exception {
		super(ext, AccessInfoExtension.class, oid);
		//decode
		this.sequence = Asn1Encoder.decode(template, ext.getValue());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.sequence == null) ? 0 : this.sequence.hashCode());
		return result;
	}

	/**
	 * Equality compares the exact runtime class, so a SubjectInfoAccess never equals another
	 * subclass with the same decoded sequence.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		AccessInfoExtension other = (AccessInfoExtension)obj;
		if (this.sequence == null) {
			if (other.sequence != null)
				return false;
		} else if (!this.sequence.equals(other.sequence))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("InfoAccess [")
			.append("sequence=").append(this.sequence)
			.append("]")
			.toString();
	}
}
