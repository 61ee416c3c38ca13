package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Set;
import com.melrinia.security.asn1.ASN1Template;
import com.melrinia.security.pkix.primitive.PKIXSet;

/**
 * SignerInfos ::= SET OF SignerInfo
 * 
 * 
 */
public class SignerInfos extends PKIXSet {
	/**
	 * The decode template for a SET OF SignerInfo.
	 */
	public static final ASN1Template TEMPLATE = new SignerInfoParser();

	public SignerInfos() {
		super(SignerInfos.class);
	}

	/**
	 * Package-private: wraps an already decoded set.
	 */
	SignerInfos(ASN1Set set) {
		super(set, SignerInfos.class);
	}

	@Override
	public String toString(){
		return "SignerInfos [set=" + this.elements + "]";
	}
}
