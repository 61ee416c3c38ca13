package com.melrinia.security.token.melrinia.integra;

//        SubjectAltNames ::= GeneralNames

public final class SubjectAlternativeNameExtension extends GeneralNamesExtension {

	public final static AlgorithmOid oid	= new AlgorithmOid("2.5.29.17");

	public SubjectAlternativeNameExtension(Extension ext) throws IntegraException {
		super(ext, oid);
		//decode
		this.names = GeneralNames.parse(ext.getValue());
	}
}
