package com.melrinia.security.token.melrinia.integra;

//   SubjectDirectoryAttributes ::=
//        SEQUENCE SIZE (1..MAX) OF Attribute

//        Attribute  ::=  SEQUENCE {
//        		type    OBJECT IDENTIFIER,
//        		values  SET OF ANY }

public class SubjectDirectoryAttributesExtension extends Asn1Extension {

	private final Asn1Encoder attributes;

	public final static AlgorithmOid oid = new AlgorithmOid("2.5.29.9");

	private final static Asn1Encoder.SequenceTemplate template = Asn1Encoder.sequenceOf(Attribute.template);

	/**
	 * A decode failure is rethrown as an IntegraException with code 2.
	 */
	public SubjectDirectoryAttributesExtension(Extension ext) throws IntegraException {
		super(ext, SubjectDirectoryAttributesExtension.class, oid);
		//decode
		try {
			this.attributes = Asn1Encoder.decode(template, ext.getValue());
		} catch (Asn1Exception e) {
			throw new IntegraException(2, e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
