package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

////   id-pe-subjectInfoAccess OBJECT IDENTIFIER ::= { id-pe 11 }
//
//   SubjectInfoAccess ::= AuthorityInfoAccessSyntax
//
//   AuthorityInfoAccessSyntax  ::=
//   		SEQUENCE SIZE (1..MAX) OF AccessDescription
//
//   AccessDescription  ::=  SEQUENCE {
//   		accessMethod          OBJECT IDENTIFIER,
//   		accessLocation        GeneralName}
//
//   id-ad OBJECT IDENTIFIER ::= { id-pkix 48 }
//
//   id-ad-ocsp OBJECT IDENTIFIER ::= { id-ad 1 }
//
//   id-ad-caIssuers OBJECT IDENTIFIER ::= { id-ad 2 }

public final class SubjectInfoAccessExtension extends AccessInfoExtension {
	public final static PolicyOid oid	= new PolicyOid("1.3.6.1.5.5.7.1.11");

	public SubjectInfoAccessExtension(Extension ext) throws DecodingException {
		super(ext, oid);
	}
}
