package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.pkix.primitive.ElementList;

/**
 * SignerInfos ::= SET OF SignerInfo
 * 
 * 
 */
public class SignerInfos extends ElementList {
	/**
	 * The decode template for a SET OF SignerInfo.
	 */
	public static final TagTypeMap TEMPLATE = new SignerInfoParser();

	public SignerInfos() {
		super(SignerInfos.class);
	}

	/**
	 * Package-private: wraps an already decoded set.
	 */
	SignerInfos(TaggedValueSet set) {
		super(set, SignerInfos.class);
	}

	@Override
	public String toString(){
		return "SignerInfos [set=" + this.elements + "]";
	}
}
