/*
 * Decodes an extension value that holds a SEQUENCE of AccessDescription entries into one
 * ASN1Sequence, and bases equality, hashing and text on that sequence alone. Subclasses supply
 * their own PolicyOid, which the constructor hands to Asn1Extension before decoding the value
 * bytes. A malformed value throws DecodingException, so no instance is made.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

//   SubjectInfoAccess ::= AuthorityInfoAccessSyntax
//
//   AuthorityInfoAccessSyntax  ::=
//   		SEQUENCE SIZE (1..MAX) OF AccessDescription

//   AccessDescription  ::=  SEQUENCE {
//   		accessMethod          OBJECT IDENTIFIER,
//   		accessLocation        GeneralName}

public abstract class AccessInfoExtension extends Asn1Extension {

	private ASN1Sequence sequence;

	/**
	 * One parser is shared by every instance and subclass, and each element of the outer sequence
	 * is read with AccessDescription.PARSER.
	 */
	private final static SequenceParser template	= ASN1Sequence.newParser(AccessDescription.PARSER);

	protected AccessInfoExtension(Extension ext, PolicyOid oid) throws DecodingException {
		super(ext, AccessInfoExtension.class, oid);
		//decode
		this.sequence = ASN1Sequence.decode(template, ext.getValueBytes());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.sequence == null) ? 0 : this.sequence.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Because the exact runtime classes must match, two different subclasses are never equal,
		// even with equal decoded sequences.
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
