package com.melrinia.security.token.melrinia.integra;

//		   ServiceLocator ::= SEQUENCE {
//		          issuer  Name OPTIONAL;
//		          locator AuthorityInfoAccessSyntax }
//
//		     AuthorityInfoAccessSyntax  ::=
//		             SEQUENCE SIZE (1..MAX) OF AccessDescription
//
//		     AccessDescription  ::=  SEQUENCE {
//		             accessMethod          OBJECT IDENTIFIER,
//		             accessLocation        GeneralName  }
//
//		     id-ad OBJECT IDENTIFIER ::= { id-pkix 48 }
//
//		     id-ad-ocsp OBJECT IDENTIFIER ::= { id-ad 1 }
//
//		     id-ad-caIssuers OBJECT IDENTIFIER ::= { id-ad 2 }

public class ServiceLocatorExtension extends Asn1Extension {

	private Name issuer;		//		 issuer  Name OPTIONAL;

	/**
	 * This empty default is replaced by the decoded element in the constructor.
	 */
	private Asn1Encoder locator	= new Asn1Encoder();	//	 AuthorityInfoAccessSyntax

	public final static AlgorithmOid oid	= new AlgorithmOid("1.3.6.1.5.5.7.48.1.7");

	/**
	 * Element 0 is the optional issuer, which stays null when absent, and element 1 is the locator
	 * sequence.
	 */
	public ServiceLocatorExtension(Extension ext) throws Asn1Exception {
		super(ext, ServiceLocatorExtension.class, oid);
		//decode
		Asn1Encoder seq	= Asn1Encoder.decode(template, ext.getValue());
		this.issuer	= (Name) seq.get(0);
		this.locator	= (Asn1Encoder) seq.get(1);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.issuer == null) ? 0 : this.issuer.hashCode());
		result = prime * result + ((this.locator == null) ? 0 : this.locator.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		ServiceLocatorExtension other = (ServiceLocatorExtension)obj;
		if (this.issuer == null) {
			if (other.issuer != null)
				return false;
		} else if (!this.issuer.equals(other.issuer))
			return false;
		if (this.locator == null) {
			if (other.locator != null)
				return false;
		} else if (!this.locator.equals(other.locator))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("ServiceLocator [")
			.append("issuer=").append(this.issuer)
			.append(", locator=").append(this.locator)
			.append("]")
			.toString();
	}

	/**
	 * The element order must match the reads in the constructor: the Name at index 0, then the
	 * AccessDescription sequence at index 1.
	 */
	private static final Asn1Encoder.SequenceBuilder		template;
	static {
		template	= new Asn1Encoder.SequenceBuilder();
		template.add(Name.template);
		template.addTagged(Asn1Encoder.sequenceOf(AccessDescription.template));
	}

}
