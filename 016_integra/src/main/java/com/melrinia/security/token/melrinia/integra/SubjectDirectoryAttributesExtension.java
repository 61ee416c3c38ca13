/*
 * Decodes subject directory attributes as a SEQUENCE whose elements are each read with
 * Attribute.PARSER, and keeps the result as one ASN1Sequence. Instances are compared, hashed and
 * printed by that sequence.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

//   SubjectDirectoryAttributes ::=
//        SEQUENCE SIZE (1..MAX) OF Attribute

//        Attribute  ::=  SEQUENCE {
//        		type    OBJECT IDENTIFIER,
//        		values  SET OF ANY }

public class SubjectDirectoryAttributesExtension extends Asn1Extension {

	private final ASN1Sequence attributes;

	public final static PolicyOid oid = new PolicyOid("2.5.29.9");

	/**
	 * One parser is shared by every instance.
	 */
	private final static SequenceParser template = ASN1Sequence.newParser(Attribute.PARSER);

	public SubjectDirectoryAttributesExtension(Extension ext) throws IntegraException {
		super(ext, SubjectDirectoryAttributesExtension.class, oid);
		//decode
		try {
			this.attributes = ASN1Sequence.decode(template, ext.getValueBytes());
		} catch (DecodingException e) {
			// A decoding failure is rethrown as IntegraException with code 2 and the original
			// exception as its cause, so callers see only IntegraException.
			throw new IntegraException(2, e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null sequence gives a hash of 31. Otherwise the hash is 31 plus the sequence's own
		// hash.
		result = prime * result + ((this.attributes == null) ? 0 : this.attributes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		SubjectDirectoryAttributesExtension other = (SubjectDirectoryAttributesExtension)obj;
		if (this.attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!this.attributes.equals(other.attributes))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("SubjectDirectoryAttributes [")
			.append("attrs=").append(this.attributes)
			.append("]")
			.toString();
	}

}
