/*
 * Decodes a service locator value into an optional issuer Name and a sequence of AccessDescription
 * entries, using a template with one decoder per field. Instances are compared, hashed and printed
 * by both fields, and either field may be null.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;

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
	 * The constructor always overwrites this empty sequence with element 1 of the decoded value.
	 */
	private ASN1Sequence locator	= new ASN1Sequence();	//	 AuthorityInfoAccessSyntax

	public final static PolicyOid oid	= new PolicyOid("1.3.6.1.5.5.7.48.1.7");

	public ServiceLocatorExtension(Extension ext) throws DecodingException {
		super(ext, ServiceLocatorExtension.class, oid);
		//decode
		ASN1Sequence seq	= ASN1Sequence.decode(template, ext.getValueBytes());
		// Element 0 is the issuer and element 1 is the locator list, following the order in which
		// the decoders were added to the template. A null entry leaves that field null.
		this.issuer	= (Name) seq.get(0);
		this.locator	= (ASN1Sequence) seq.get(1);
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

	private static final TagTypeMap		template;
	static {
		// The order of the add calls fixes the positions read by the constructor: Name first, then
		// the AccessDescription sequence.
		template	= new TagTypeMap();
		template.add(Name.DECODER);
		template.add(ASN1Sequence.newParser(AccessDescription.PARSER));
	}

}
