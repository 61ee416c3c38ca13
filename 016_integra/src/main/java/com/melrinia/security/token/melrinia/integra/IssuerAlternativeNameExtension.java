/*
 * Decodes the issuer alternative names with GeneralNames.parse and stores them in the names field
 * inherited from GeneralNamesExtension.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

//        IssuerAltNames ::= GeneralNames

public final class IssuerAlternativeNameExtension extends GeneralNamesExtension {

	public final static PolicyOid oid	= new PolicyOid("2.5.29.18");

	public IssuerAlternativeNameExtension(Extension ext) throws IntegraException {
		super(ext, oid);
		//decode
		this.names = GeneralNames.parse(ext.getValueBytes());
	}
}
