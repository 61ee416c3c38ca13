package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

//        SubjectAltNames ::= GeneralNames

public final class SubjectAlternativeNameExtension extends GeneralNamesExtension {

	public final static PolicyOid oid	= new PolicyOid("2.5.29.17");

	public SubjectAlternativeNameExtension(Extension ext) throws IntegraException {
		super(ext, oid);
		//decode
		this.names = GeneralNames.parse(ext.getValueBytes());
	}
}
